// Stand-in for the chat UI library's ChatView (co.intentservice.chatui), which no registry serves:
// a message list, an input field and a Send button, built in code.
package co.intentservice.chatui

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.intentservice.chatui.models.ChatMessage

class ChatView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun interface OnSentMessageListener {
        fun sendMessage(message: ChatMessage): Boolean
    }

    /** Every message shown, oldest first. */
    val messages = mutableListOf<ChatMessage>()
    private val list = LinearLayout(context).apply { orientation = VERTICAL }
    private val scroll = ScrollView(context).apply { addView(list) }
    private val input = EditText(context)
    val sendButton = Button(context).apply { text = "Send" }
    private var listener: OnSentMessageListener? = null

    init {
        orientation = VERTICAL
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        val row = LinearLayout(context)
        row.addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(sendButton)
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        sendButton.setOnClickListener {
            val message = ChatMessage(input.text.toString(), System.currentTimeMillis(), ChatMessage.Type.SENT, null)
            if (listener?.sendMessage(message) == true) {
                addMessage(message)
                input.setText("")
            }
        }
    }

    fun setOnSentMessageListener(listener: OnSentMessageListener) {
        this.listener = listener
    }

    fun getInputEditText(): EditText = input

    fun addMessage(message: ChatMessage) {
        messages.add(message)
        val line = TextView(context)
        line.text = if (message.sender.isNullOrEmpty()) message.message else "${message.sender}: ${message.message}"
        list.addView(line)
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }
}
