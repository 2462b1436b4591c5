/*
 * Describes one stored file of an incident by its name, bucket and uuid.
 */
package com.elririo.voice.models

class Attachments {

    var id:Int=0
    var incidentId:Int=0
    var fileName:String = ""
    var bucketName:String = ""
    var uuid:String = ""
    var updatedAt:String = ""

}
