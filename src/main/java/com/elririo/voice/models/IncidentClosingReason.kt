/*
 * Pairs a closing-question id with an incident id, both defaulting to 1.
 */
package com.elririo.voice.models

class IncidentClosingReason {
    var configurationClosingQuestionId = 1
    var incidentId = 1
}
