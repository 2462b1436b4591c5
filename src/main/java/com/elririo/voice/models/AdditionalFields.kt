/*
 * Mutable holder of registration and certificate details tied to a voice type id.
 */
package com.elririo.voice.models

class AdditionalFields {
    var id:Int=0
    var userVoiceTypeId:Int=0
    var registrationNumber:String = ""
    var certificateIssuedBy:String = ""
    var govtIdNumber:String = ""

}
