/*
 * One stored closure question and its response text for an incident.
 */
package com.elririo.voice.models

class ClosureResponse {
    var id:Int = 1
    var incidentId:Int = 1
    var closureQuestion:String = ""
    var closureResponse :String=""
}
