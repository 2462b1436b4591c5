/*
 * Bundles challenge Params with a device id, and SerializedName fixes the Gson key for both.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class LoginRequest {
    @SerializedName("params")
    var params: Params = Params()

    @SerializedName("deviceId")
    var deviceId: String = ""
}
