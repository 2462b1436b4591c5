/*
 * Holds an incident's id, status, creator, type and notified users. Here incidentLocation is a
 * Double, and errorMessage is read-only.
 */
package com.elririo.voice.models

class IncidentResponseByType {
    var incidentLocation = 0.0
    var id = 1
    var status = 1
    var createdBy = 1
    var incidentType: IncidentTypeResponse = IncidentTypeResponse()
    var notifiedVoices: ArrayList<NotifiedUserDetail> = ArrayList()



    val errorMessage: String = ""
}
