/*
 * Carries an incident type id, string coordinates and an optional language id.
 */
package com.elririo.voice.models

class IncidentRequestByType {
    var preferedLanguageId:Int?=null
    var incidentTypeId = 1
    var latitude = ""
    var longitude = ""
}
