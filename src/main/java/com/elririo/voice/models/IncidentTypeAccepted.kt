/*
 * Describes an accepted incident type with its closure form link, closing questions and display
 * name.
 */
package com.elririo.voice.models

class IncidentTypeAccepted {
    var type: String = ""
    var closureFormUrl: String = ""
    var closingQuestion: ArrayList<ClosingQues> = ArrayList()
    var displayName: String = ""
}
