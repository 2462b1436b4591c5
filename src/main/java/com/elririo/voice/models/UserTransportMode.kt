/*
 * One transport mode, held as an id and its mode text.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class UserTransportMode {
    @SerializedName("id")
    var id = 0

    @SerializedName("mode")
    var mode = ""
}
