/*
 * Request with device, token and location; timeStamp stays null unless the caller sets it.
 */
package com.elririo.voice.models

import java.util.Calendar

class CheckCallRequest {
    var deviceId: String=""
    var registrationToken:String = ""
    var location: Location =Location()
    var timeStamp: Calendar? = null

}
