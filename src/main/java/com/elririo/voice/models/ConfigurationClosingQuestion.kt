/*
 * Closing question title tied to a configuration and a static question id.
 */
package com.elririo.voice.models

class ConfigurationClosingQuestion {
    var id:Int = 1
    var configurationId:Int = 1
    var closingStaticQuestionId:Int = 1
    var questionTitle :String = ""

}
