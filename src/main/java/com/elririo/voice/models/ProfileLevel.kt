/*
 * Pairs a numeric id with a level name, each mapped to a fixed Gson key.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class ProfileLevel {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("level")
    var level: String = ""
}
