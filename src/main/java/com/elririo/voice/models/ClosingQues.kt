/*
 * Links an incident type to a closing question and nests the full ClosingQuestion object.
 */
package com.elririo.voice.models

class ClosingQues {
    var isActive:Boolean=false
    var id:Int=1
    var incidenTypetId:Int=1
    var closingQuestionId:Int=1
    var closingQuestion: ClosingQuestion = ClosingQuestion()
}
