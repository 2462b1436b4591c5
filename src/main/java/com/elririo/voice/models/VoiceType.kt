/*
 * Plain voice type record with an id, name, display name and active flag.
 */
package com.elririo.voice.models

class VoiceType {
    var id = 0

    var voiceType = ""

    var isActive = false

    var displayName = ""
}
