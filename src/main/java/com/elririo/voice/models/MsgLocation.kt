package com.elririo.voice.models

class MsgLocation {
    var latitude: String = ""
    var longitude: String = ""
}
