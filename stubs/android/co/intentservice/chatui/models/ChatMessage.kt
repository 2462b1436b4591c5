// Stand-in for the chat UI library's ChatMessage (co.intentservice.chatui), which no registry serves.
package co.intentservice.chatui.models

class ChatMessage(val message: String, val timestamp: Long, val type: Type, val sender: String?) {
    enum class Type { SENT, RECEIVED }
}
