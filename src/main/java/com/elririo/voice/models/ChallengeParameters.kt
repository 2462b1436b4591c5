/*
 * Challenge fields mapped through Gson annotations to the USERNAME and phone_number JSON keys.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class ChallengeParameters {
    @SerializedName("USERNAME")
    var userName: String=""
    @SerializedName("phone_number")
    var phoneNumber: String=""
}
