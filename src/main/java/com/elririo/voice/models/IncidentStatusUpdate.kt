/*
 * Exposes only read-only errorType and errorMessage strings, which Gson maps from JSON keys.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class IncidentStatusUpdate {
    @SerializedName("errorType")
    val errorType: String = ""

    @SerializedName("errorMessage")
    val errorMessage: String = ""
}
