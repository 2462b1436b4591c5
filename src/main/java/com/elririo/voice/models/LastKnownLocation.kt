package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class LastKnownLocation {
    @SerializedName("id")
    var id = 0

    @SerializedName("latitude")
    var latitude = ""

    @SerializedName("longitude")
    var longitude = ""
}
