/*
 * Reply to a notification status update; NewIncidentYesListener treats an empty errorMessage as
 * success.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class NotificationAcceptResponse {
    @SerializedName("errorType")
    val errorType: String = ""

    @SerializedName("errorMessage")
    val errorMessage: String = ""
}
