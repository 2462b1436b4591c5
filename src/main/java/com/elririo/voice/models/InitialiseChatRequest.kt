/*
 * Pairs an action string with a Data payload, starting from an empty action.
 */
package com.elririo.voice.models

class InitialiseChatRequest {
    var action: String = ""
    var data: Data = Data()
}
