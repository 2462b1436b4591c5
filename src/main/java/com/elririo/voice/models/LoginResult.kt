/*
 * Holds a login reply with challenge name, session, challenge parameters, user and error details.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class LoginResult {
    @SerializedName("ChallengeName")
    var ChallengeName: String = "CUSTOM_CHALLENGE"

    @SerializedName("Session")
    var Session: String = ""

    var ChallengeParameters: ChallengeParameters = ChallengeParameters()
    var user: User = User()

    /**
     * Both error fields are val, so Kotlin code cannot reassign them after construction.
     */
    @SerializedName("errorType")
    val errorType: String = ""

    @SerializedName("errorMessage")
    val errorMessage: String = ""
}
