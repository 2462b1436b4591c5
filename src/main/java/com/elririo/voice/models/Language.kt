/*
 * Describes one language entry with its id, active flag, language string and display name.
 */
package com.elririo.voice.models

class Language {
    var id: Int = 0
    var isActive: Boolean = false
    var language: String = ""
    var displayName: String = ""
}
