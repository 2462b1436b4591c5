/*
 * Holds a notified-user count and an Incident, plus read-only errorType and errorMessage strings
 * bound to JSON keys by Gson.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class IncidentResponse {
    var notifiedUsersCount = 0

    var incident: Incident = Incident()


    @SerializedName("errorType")
    val errorType: String = ""


    @SerializedName("errorMessage")
    val errorMessage: String = ""
}
