/*
 * Closure report question for a configuration; its default title repeats the cancelling
 * placeholder text.
 */
package com.elririo.voice.models

class ConfigurationClosureReportQuestion {

    var isCustom: Boolean = false
    var isDeleted: Boolean = false
    var id:Int=1
    var configurationId:Int=1
    var closingQuestionId:Int=1
    var questionTitle:String = "Cancelling qn 1"

}
