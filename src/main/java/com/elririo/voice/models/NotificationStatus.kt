/*
 * Pairs an id with a status text; both fields are writable.
 */
package com.elririo.voice.models

class NotificationStatus {
    var id: Int = 0
    var status: String = ""
}
