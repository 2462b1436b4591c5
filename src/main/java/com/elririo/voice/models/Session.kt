/*
 * Gson-mapped set of id, access and refresh tokens, together with the signed-in user.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class Session {
    @SerializedName("idToken")
    var idToken = ""

    @SerializedName("accessToken")
    var accessToken = ""

    @SerializedName("refreshToken")
    var refreshToken = ""

    /**
     * With no annotation, Gson matches this field by its property name; it starts as a default
     * User.
     */
    var user = User()
}
