/*
 * Pairs two base locations under one id, each defaulting to an empty UserLocation.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class UserLocationData {
    @SerializedName("id")
    var id = 0

    var baseLocation1 = UserLocation()
    var baseLocation2 = UserLocation()
}
