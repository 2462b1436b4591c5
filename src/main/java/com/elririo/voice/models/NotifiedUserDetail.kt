/*
 * Records one user's notification for an incident with its status, timestamps and flags, and every
 * constructor parameter except notifiedUser must be supplied.
 */
package com.elririo.voice.models

data class NotifiedUserDetail(
    var id: Int,
    var userId: Int,
    var incidentId: Int,
    var notificationStatusId: Int,
    var sentAt: String,
    var deliveredAt: String,
    var readAt: String,
    var respondedAt: String,
    var isActive: Boolean,
    var isMaster: Boolean,
    var notifiedUser: User = User(),
    var notificationStatus: NotificationStatus
)
