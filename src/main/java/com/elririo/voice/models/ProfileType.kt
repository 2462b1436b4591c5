/*
 * Describes a profile type with an id, a display flag, a type and a display name, and the last two
 * default to "User".
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class ProfileType {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("isDisplayed")
    var isDisplayed: Boolean = false

    @SerializedName("type")
    var type: String = "User"

    @SerializedName("displayName")
    var displayName: String = "User"
}
