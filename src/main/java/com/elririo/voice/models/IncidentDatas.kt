/*
 * Describes one incident: its status, type, location, creator, notified users and attachments,
 * plus optional error fields. Only id and the two error fields are nullable, while the nested
 * objects and lists start as fresh instances.
 */
package com.elririo.voice.models

data class IncidentDatas(
    var id: Int? = null,
    var status: Int,
    var incidentLocation: Int,
    var createdBy: Int,
    var createdAt: String,
    var updatedAt: String,
    var location: IncidentLocation,
    var createdByUser: User = User(),
    var notifiedVoices: ArrayList<NotifiedUserDetail> = ArrayList(),
    var incidentStatus: IncidentStatus = IncidentStatus(),
    var errorMessage: String? = null,
    var errorType: String? = null,
    var incidentType: IncidentType = IncidentType(),
    var attachments: ArrayList<Attachments> = ArrayList()
)
