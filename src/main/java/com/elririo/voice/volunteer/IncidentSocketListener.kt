/*
 * Sends one prepared text frame as soon as the socket opens, on OkHttp's socket thread. Every
 * other socket event keeps WebSocketListener's empty default.
 */
package com.elririo.voice.volunteer

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Sends the request (initializechat) once the socket is open.
 */
class IncidentSocketListener constructor(
    val activity: VolunteerActivity,
    private val request: String
) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        webSocket.send(request)
    }
}
