package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class UserStatusData {
    @SerializedName("id")
    var id = 0

    /**
     * Read from the JSON key userId, so renaming this property keeps that mapping.
     */
    @SerializedName("userId")
    var userStatusId = 0

    /**
     * Defaults to true when the key is absent.
     */
    @SerializedName("isActive")
    var isActive = true

    var userStatus = UserStatus()
}
