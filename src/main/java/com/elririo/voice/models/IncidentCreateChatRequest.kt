/*
 * Pairs an action string with a Data payload built by its no-argument constructor.
 */
package com.elririo.voice.models

class IncidentCreateChatRequest {
    var action = ""
    var data: Data = Data()


}
