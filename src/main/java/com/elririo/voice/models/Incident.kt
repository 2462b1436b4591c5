/*
 * Holds only an incident id, 0 until set.
 */
package com.elririo.voice.models

class Incident {
    var id: Int = 0
}
