/*
 * Stores a coordinate pair, with latitude and longitude kept as strings, not numbers.
 */
package com.elririo.voice.models

class Location {
    var latitude: String = ""
    var longitude: String = ""
}
