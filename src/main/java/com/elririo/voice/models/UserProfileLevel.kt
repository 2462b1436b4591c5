/*
 * Links a user's record to a profile level by profileLevelId and holds the nested ProfileLevel.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class UserProfileLevel {
    @SerializedName("id")
    var id = 0

    @SerializedName("profileLevelId")
    var profileLevelId = 0

    var profileLevel = ProfileLevel()
}
