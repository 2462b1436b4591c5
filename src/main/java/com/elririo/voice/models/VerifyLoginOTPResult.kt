/*
 * Holds the Session returned by login OTP verification alongside error fields that default to
 * empty.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class VerifyLoginOTPResult {
    var session = Session()

    @SerializedName("errorType")
    val errorType = ""

    @SerializedName("errorMessage")
    val errorMessage = ""
}
