/*
 * Carries a configuration id together with latitude and longitude as strings.
 */
package com.elririo.voice.models

class IncidentRequest {
    var configurationId = 1
    var latitude = ""
    var longitude = ""
}
