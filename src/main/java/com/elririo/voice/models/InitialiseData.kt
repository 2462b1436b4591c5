/*
 * Holds one incident id as a string, preset to "1" like InitialSendMessage.
 */
package com.elririo.voice.models

class InitialiseData {
    var incidentId: String = "1"
}
