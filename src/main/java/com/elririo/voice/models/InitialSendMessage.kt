/*
 * Wraps a single incident id, held as a string and preset to "1".
 */
package com.elririo.voice.models

class InitialSendMessage {
    var incidentId: String = "1"
}
