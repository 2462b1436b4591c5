/*
 * Gson-mapped signup response that echoes the created account's id, names and phone number, plus
 * error fields.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class SignupResult {
    /**
     * id stays 0 and the strings stay empty for any key the response leaves out.
     */
    @SerializedName("id")
    var id = 0

    @SerializedName("userName")
    var userName = ""

    @SerializedName("phoneNumber")
    var phoneNumber = ""

    @SerializedName("cognitoUserName")
    var cognitoUserName = ""

    @SerializedName("errorType")
    val errorType = ""

    @SerializedName("errorMessage")
    val errorMessage = ""

}
