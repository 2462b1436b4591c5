/*
 * Carries an incident id, a status string and an integer closing reason.
 */
package com.elririo.voice.models

class IncidentCloseStatus {
    var incidentId = 1
    var status = ""

    var incidentClosingReason:Int=0
}
