/*
 * Holds a user's status record by userId, with a nested UserStatus.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class UserStatusData {
    @SerializedName("id")
    var id = 0

    @SerializedName("userId")
    var userId = 0

    /**
     * isActive defaults to true when the response omits it.
     */
    @SerializedName("isActive")
    var isActive = true

    var userStatus = UserStatus()
}
