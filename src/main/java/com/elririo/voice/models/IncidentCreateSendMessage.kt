/*
 * Pairs an action string with a non-nullable InitialSendMessage payload.
 */
package com.elririo.voice.models

class IncidentCreateSendMessage {
    var action = ""
    var data: InitialSendMessage = InitialSendMessage()


}
