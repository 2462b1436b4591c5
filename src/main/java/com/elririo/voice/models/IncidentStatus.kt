/*
 * Holds status text, a nested cancelling reason and an integer closing reason.
 */
package com.elririo.voice.models

class IncidentStatus {
    var incidentId = 1
    var status = ""

    var incidentCancellingReason: IncidentCancellingReason = IncidentCancellingReason()

    var incidentClosingReason:Int=0
}
