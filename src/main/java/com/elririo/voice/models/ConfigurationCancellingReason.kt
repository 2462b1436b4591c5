/*
 * Cancelling question tied to a configuration, flagged custom or deleted, with a placeholder title
 * default.
 */
package com.elririo.voice.models

class ConfigurationCancellingReason {

    var isCustom: Boolean =  false
    var isDeleted: Boolean =  false
    var id:Int=1
    var configurationId:Int=1
    var cancellingQuestionId:Int=1
    var questionTitle:String = "Cancelling qn 1"

}
