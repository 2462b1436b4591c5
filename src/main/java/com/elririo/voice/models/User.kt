/*
 * Gson-mapped user record with flat account fields and nested objects for profile type, profile
 * level, status, location, transport mode and last known location. Each nested object defaults to
 * a new instance, so a response that omits it still yields an object holding default values.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class User {
    @SerializedName("id")
    var id = 0

    @SerializedName("userName")
    var userName = ""

    @SerializedName("phoneNumber")
    var phoneNumber = ""

    @SerializedName("email")
    var email = ""

    @SerializedName("cognitoUserName")
    var cognitoUserName = ""

    @SerializedName("isFirstLogin")
    var isFirstLogin = false

    @SerializedName("isDeleted")
    var isDeleted = false

    @SerializedName("dpFileName")
    var dpFileName = ""

    @SerializedName("dpBucketName")
    var dpBucketName = ""

    /**
     * Unlike the other dp fields, dpUuid is nullable and starts as null rather than an empty
     * string.
     */
    @SerializedName("dpUuid")
    var dpUuid: String? = null

    @SerializedName("alertVoiceId")
    var alertVoiceId = ""

    @SerializedName("isResponder")
    var isResponder = false

    @SerializedName("transportMode")
    var transportMode = ""

    @SerializedName("createdAt")
    var createdAt = ""

    @SerializedName("updatedAt")
    var updatedAt = ""

    @SerializedName("expirationDate")
    var expirationDate = ""

    /**
     * Fields from here down carry no annotation, so Gson matches them by their property names.
     */
    var userProfileType = UserProfileType()

    var userProfileLevel = UserProfileLevel()

    var userStatus = UserStatusData()

    var userLocation = UserLocationData()

    var userTransportMode = UserTransportMode()

    var lastKnownLocation = LastKnownLocation()
}
