/*
 * Holds an incident type's flags, names and numeric limits, plus a nested accepted-type record,
 * each preset to a default.
 */
package com.elririo.voice.models

class IncidentType {
    var id: Int = 0
    var isActive: Boolean = false
    var languagePreferene: Boolean = false
    var type: String = ""
    var displayName: String = ""
    var numberOfVoices: Int = 1
    var timeout: Int = 300
    var radiusLimit: Int = 1
    var incidentType: IncidentTypeAccepted = IncidentTypeAccepted()
}
