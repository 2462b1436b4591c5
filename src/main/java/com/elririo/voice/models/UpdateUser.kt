/*
 * Carries the three dp fields used when updating a user, mapped by Gson.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class UpdateUser {
    @SerializedName("dpFileName")
    var dpFileName = ""

    @SerializedName("dpBucketName")
    var dpBucketName = ""

    @SerializedName("dpUuid")
    var dpUuid = ""
}
