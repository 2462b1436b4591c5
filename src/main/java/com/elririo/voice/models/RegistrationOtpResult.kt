/*
 * Gson-mapped registration OTP response; errorType and errorMessage stay empty strings when the
 * response carries no error.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class RegistrationOtpResult {
    @SerializedName("cognitoUserName")
    var cognitoUserName = ""

    @SerializedName("code")
    var code = ""

    @SerializedName("errorType")
    val errorType = ""

    @SerializedName("errorMessage")
    val errorMessage = ""
}
