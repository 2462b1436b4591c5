/*
 * Holds a cancelling-reason id and an incident id, each defaulting to 1.
 */
package com.elririo.voice.models

class IncidentCancellingReason {
    var configurationCancellingReasonId = 1
    var incidentId = 1
}
