/*
 * One answer to a closing question, keyed by a configurationClosingId held as a string.
 */
package com.elririo.voice.models

class ClosingAns {
    var configurationClosingId:String="1"
    var response:String = ""
}
