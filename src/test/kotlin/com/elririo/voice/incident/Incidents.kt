/*
 * Helpers shared by the tests that set up server state through the app's own ApiService. They make
 * blocking execute() calls on the test thread, so each change is on the server before the next
 * line runs. Each `!!` on a reply body turns a failed call into an immediate test failure at
 * setup. acceptedAlert chains signIn, at, raise and accept in a fixed order, leaving the creator
 * as the signed-in user. listen joins an incident's socket directly and collects what it is sent.
 */
package com.elririo.voice.incident

import com.elririo.voice.AppTest
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.models.CheckCallRequest
import com.elririo.voice.models.IncidentRequestByType
import com.elririo.voice.models.IncidentStatus
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.Collections

/** Incidents set up through the app's own API service, as the home and alert screens make them. */
internal val api get() = ApiUtils.apiService


/** [phone]'s check call from (lat, lng); stores the reasons and questions the home screen stores from it. */
internal fun AppTest.at(phone: String, token: String, lat: Double, lng: Double) {
    // Sends latitude and longitude as strings, the form CheckCallRequest takes, from a per-phone
    // device id.
    val req = CheckCallRequest().apply { deviceId = "device-$phone"; location.latitude = "$lat"; location.longitude = "$lng" }
    val config = api.checkLocationCall(req, token).execute().body()!!.configuration
    val gson = Gson()
    // Serialises the reply's three question lists to JSON under the same preference keys the
    // home-screen test reads back.
    prefs.edit().putString("closingReasonObj", gson.toJson(config.configurationClosingQuestion))
        .putString("cancellingReasonObj", gson.toJson(config.configurationCancellingReason))
        .putString("closureReportQuestionObj", gson.toJson(config.configurationClosureReportQuestion)).apply()
}

/**
 * Returns the id the server assigned; the type is passed as a bare number.
 */
internal fun raise(token: String, type: Int, lat: Double, lng: Double): Int = api.createIncidentBasedOnType(
    IncidentRequestByType().apply { incidentTypeId = type; latitude = "$lat"; longitude = "$lng" }, token).execute().body()!!.id

/**
 * Marks this token's notification for the incident as ACCEPTED; the tests then see the incident as
 * Active.
 */
internal fun accept(token: String, id: Int) =
    api.updateNotificationStatus(hashMapOf("incidentId" to "$id", "status" to "ACCEPTED"), token).execute()

/**
 * The status is the plain display string ("Closed", "Cancelled", "Time Out"), and the closing
 * reason defaults to 3.
 */
internal fun setStatus(token: String, id: Int, to: String, reason: Int = 3) = api.updateIncidentStatus(
    IncidentStatus().apply { incidentId = id; status = to; incidentClosingReason = reason }, token).execute()

/** Tokens of an alert's creator ("<prefix>01", Meera Das) and of the voice who accepted it ("<prefix>02", Ravi Kumar). */
internal class Alert(val id: Int, val creator: String, val voice: String)

/** An Active alert of [type] at (24.0, lng); the creator is signed in last. */
internal fun AppTest.acceptedAlert(prefix: String, type: Int, lng: Double): Alert {
    // The voice is signed in and located first so that it is a nearby voice when the alert is
    // raised. The creator is signed in after it, leaving the creator's session stored.
    val voice = signIn("${prefix}02", "Ravi Kumar")
    at("${prefix}02", voice, 24.0, lng)
    val creator = signIn("${prefix}01", "Meera Das")
    val id = raise(creator, type, 24.0, lng)
    accept(voice, id)
    return Alert(id, creator, voice)
}

/** Joins the incident's socket as another party would; returns the frames it is sent. */
internal fun AppTest.listen(id: Int): List<String> {
    // Synchronised because OkHttp calls onMessage on its own thread while the caller reads the
    // list.
    val frames = Collections.synchronizedList(ArrayList<String>())
    val ws = OkHttpClient().newWebSocket(Request.Builder().url(AppTest.server.socketUrl).build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
    })
    // The chat must be initialised for the incident before the JOINED event is sent.
    ws.send("""{"action":"initializechat","data":{"incidentId":"$id"}}""")
    ws.send("""{"action":"sendmessage","data":{"incidentId":"$id","eventType":"JOINED"}}""")
    // Waits for the first frame only; the returned list keeps growing as more frames arrive.
    waitFor("the socket to join") { frames.isNotEmpty() }
    return frames
}
