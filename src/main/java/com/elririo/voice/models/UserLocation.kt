/*
 * One latitude and longitude pair, both kept as strings, under a numeric id.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class UserLocation {
    @SerializedName("id")
    var id = 0

    @SerializedName("latitude")
    var latitude = ""

    @SerializedName("longitude")
    var longitude = ""
}
