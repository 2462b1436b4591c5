package com.elririo.voice.models

/** Data.location holds the same two coordinates as Location. */
typealias MsgLocation = Location
