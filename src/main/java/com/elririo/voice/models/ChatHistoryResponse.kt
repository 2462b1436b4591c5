/*
 * One chat history entry: sender, event type, text, optional file location and the sending user.
 */
package com.elririo.voice.models

class ChatHistoryResponse {
    var id:Int=1
    var incidentId:Int=1
    var senderId:Int=1
    var eventType:String=""
    var message:String=""
    var fileName:String=""
    var bucketName:String=""
    var uuid:String=""
    var user:User = User()
}
