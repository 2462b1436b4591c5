/*
 * Has the same fields as IncidentRequestByType, minus the language id.
 */
package com.elririo.voice.models

class IncidentRequestByTypeWithoutLang {
    var incidentTypeId = 1
    var latitude = ""
    var longitude = ""
}
