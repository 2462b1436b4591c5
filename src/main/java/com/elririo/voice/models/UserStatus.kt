/*
 * Pairs an id with a status, each read from the same-named JSON key.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class UserStatus {
    @SerializedName("id")
    var id = 0

    @SerializedName("status")
    var status = ""
}
