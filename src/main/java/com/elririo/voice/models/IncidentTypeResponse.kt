/*
 * Links a record id to an incident type id and an incident id, all defaulting to 1.
 */
package com.elririo.voice.models

class IncidentTypeResponse {
    var id: Int = 1
    var incidentTypeId: Int = 1
    var incidentId: Int = 1
}
