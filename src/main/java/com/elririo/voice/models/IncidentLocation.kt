/*
 * Holds a location id with latitude and longitude kept as strings.
 */
package com.elririo.voice.models

class IncidentLocation {
    var id = 1
    var latitude = ""
    var longitude = ""

}
