/*
 * Message payload whose incident and sender ids are strings, with location and user objects.
 */
package com.elririo.voice.models

class Data {
    var incidentId: String = "1"
    var senderId: String=""
    var eventType: String=""
    var message: String=""
    var messageId: String = ""
    var location: MsgLocation= MsgLocation()
    var user: User =  User()
}
