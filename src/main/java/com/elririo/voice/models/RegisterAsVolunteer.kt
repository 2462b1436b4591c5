/*
 * Carries volunteer registration data: transport mode, user name, contact details, voice types and
 * base locations. Only transportMode and userName have SerializedName keys.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class RegisterAsVolunteer {
    var id: Int = 0

    @SerializedName("transportMode")
    var transportMode: Int = 0

    @SerializedName("userName")
    var userName: String = ""

    var phoneNumber: String = ""
    var email: String = ""
    var voiceType: ArrayList<VoiceTypeId> = ArrayList()
    var baseLocations: ArrayList<Location> = ArrayList()
}
