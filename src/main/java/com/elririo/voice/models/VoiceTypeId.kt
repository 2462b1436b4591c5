/*
 * Wraps a single voice type id, which starts at 1 rather than 0.
 */
package com.elririo.voice.models

class VoiceTypeId {
    var id = 1

}
