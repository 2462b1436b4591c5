package com.elririo.voice.models

/** User.lastKnownLocation has the same JSON as a base location (id, latitude, longitude). */
typealias LastKnownLocation = UserLocation
