/*
 * Links a user, by userId, to a profile type, holding the nested ProfileType and its UserVoiceType
 * entries.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class UserProfileType {
    @SerializedName("id")
    var id = 0

    @SerializedName("profileTypeId")
    var profileTypeId = 0

    @SerializedName("userId")
    var userId = 0

    @SerializedName("createdAt")
    var createdAt = ""

    @SerializedName("updatedAt")
    var updatedAt = ""

    /**
     * Starts as an empty mutable list, so a response without voice types leaves it empty.
     */
    var userVoiceType = ArrayList<UserVoiceType>()
    var profileType = ProfileType()
}
