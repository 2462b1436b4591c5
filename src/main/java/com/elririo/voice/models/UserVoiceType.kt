/*
 * Links an id, read from JSON key id, with a VoiceType that starts as a fresh instance.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class UserVoiceType {
    @SerializedName("id")
    var id = 0

    var voiceType = VoiceType()
}
