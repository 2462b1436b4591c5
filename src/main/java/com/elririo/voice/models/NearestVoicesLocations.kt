/*
 * Holds one latitude and longitude pair as doubles, 0.0 by default.
 */
package com.elririo.voice.models

class NearestVoicesLocations {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
