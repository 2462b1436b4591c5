/*
 * Tests the chat screen end to end. activeIncident uses the API to set up a voice who accepted an
 * alert from the signed-in initiator, and Voice is a second socket client that plays that voice.
 * Each test then launches ChatActivity and checks its history, live messages, offline start,
 * closed incident, leaving and refused status checks. The checks go through the chat view, toasts,
 * started intents and preferences.
 */
package com.elririo.voice

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.intentservice.chatui.ChatView
import co.intentservice.chatui.models.ChatMessage.Type.RECEIVED
import co.intentservice.chatui.models.ChatMessage.Type.SENT
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.map.MapActivity
import com.elririo.voice.models.CheckCallRequest
import com.elririo.voice.models.IncidentRequestByType
import com.elririo.voice.models.IncidentStatus
import com.elririo.voice.models.InitialiseChatRequest
import com.elririo.voice.models.User
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

/** The chat of an Active incident over the socket; a closed incident returns to the map. */
class ChatTest : AppTest() {
    private val api get() = ApiUtils.apiService


    /** A voice near 26.0 N 79.0 E accepts an alert raised there by the signed-in initiator; returns its id. */
    private fun activeIncident(): Int {
        val voiceToken = signIn("9300000102", "Ravi Voice")
        val here = CheckCallRequest().apply { deviceId = "device-9300000102"; location.latitude = "26.0"; location.longitude = "79.0" }
        // The voice reports the alert's coordinates through checkLocationCall before the alert is
        // raised.
        api.checkLocationCall(here, voiceToken).execute()
        // The initiator signs in last, so its token and user data are what the preferences hold
        // when a screen launches.
        val token = signIn("9300000101", "Meera Initiator")
        val alert = IncidentRequestByType().apply { incidentTypeId = 5; latitude = "26.0"; longitude = "79.0" }
        val id = api.createIncidentBasedOnType(alert, token).execute().body()!!.id
        // The voice accepts with its own token, in the same body NewIncidentYesListener sends.
        api.updateNotificationStatus(hashMapOf("incidentId" to "$id", "status" to "ACCEPTED"), voiceToken).execute()
        // The id is stored under the same key RaiseAlertLocationListener writes.
        prefs.edit().putInt("incidentId", id).apply()
        return id
    }

    /** The voice's end of the chat: its own socket, sending frames as the app does. */
    private inner class Voice(val incidentId: Int) : WebSocketListener() {
        /**
         * The voice's user is rebuilt from the server's stored JSON, so its frames carry the
         * server's own record of that user.
         */
        val user: User = Gson().fromJson(server.user("9300000102")!!.json, User::class.java)
        val frames = CopyOnWriteArrayList<String>()
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(server.socketUrl).build(), this)
        /**
         * The socket opens and initializechat is sent at construction, with an empty eventType and
         * message. OkHttp queues the frame until the socket is open.
         */
        init { send("initializechat", "", "") }

        fun send(action: String, eventType: String, message: String) = socket.send(Gson().toJson(InitialiseChatRequest().also {
            it.action = action
            it.data.incidentId = "$incidentId"; it.data.senderId = "${user.id}"; it.data.user = user
            it.data.eventType = eventType; it.data.message = message
        }))

        /**
         * Frames arrive on OkHttp's thread; the copy-on-write list lets heard read them safely
         * from the test thread.
         */
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
        fun heard(message: String) = frames.any { it.contains(message) }
    }

    @Test
    fun chatShowsHistorySendsReceivesAndIncidentCloseReturnsToMap() {
        val id = activeIncident()
        val voice = Voice(id)
        voice.send("sendmessage", "CHAT_MESSAGE", "On my way")
        // Waiting for the voice to hear its own message ensures it is in the history when the chat
        // screen opens.
        waitFor("the voice's first message") { voice.heard("On my way") }

        val view = launch(ChatActivity::class.java).get().findViewById<ChatView>(R.id.chat_view)
        waitFor("the history") { view.messages.isNotEmpty() }
        view.getInputEditText().setText("Thank you")
        view.sendButton.performClick()
        waitFor("the message to reach the voice") { voice.heard("Thank you") }
        voice.send("sendmessage", "CHAT_MESSAGE", "Two minutes away")
        // Size 3 means the history message, the sent message and the reply.
        waitFor("the reply") { view.messages.size == 3 }
        // Our own message, echoed back by the socket, is not shown again as received.
        assertEquals(listOf("On my way" to RECEIVED, "Thank you" to SENT, "Two minutes away" to RECEIVED),
            view.messages.map { it.message to it.type })
        assertEquals("Ravi Voice", view.messages[2].sender)
        synchronized(server) {
            assertEquals(listOf("On my way", "Thank you", "Two minutes away"), server.incidents[id]!!.chat.map { it.get("message").asString })
        }

        // An INCIDENT_CLOSE from the other side is enough to make the chat open the map and drop
        // the stored incidentId.
        voice.send("sendmessage", "INCIDENT_CLOSE", "")
        waitForStarted(MapActivity::class.java)
        assertFalse(prefs.contains("incidentId"))
    }

    @Test
    fun offlineChatOnlyAsksToTurnOnInternet() {
        activeIncident()
        // A null active network makes the platform report no connection, which is what
        // Util.isOnline reads.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val chat = launch(ChatActivity::class.java).get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("No internet Connection", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // A null webSocket shows the chat never connected.
        assertNull(chat.webSocket)
    }

    @Test
    fun closedIncidentReturnsToMapWithToast() {
        val id = activeIncident()
        val close = IncidentStatus().apply { incidentId = id; status = "Closed"; incidentClosingReason = 1 }
        // The incident is already Closed on the server when the chat opens.
        api.updateIncidentStatus(close, prefs.getString("idToken", "")!!).execute()
        val view = launch(ChatActivity::class.java).get().findViewById<ChatView>(R.id.chat_view)
        waitForStarted(MapActivity::class.java)
        assertEquals("This incident has been closed", waitForToast())
        // No history is shown for a closed incident.
        assertTrue(view.messages.isEmpty())
    }

    /** Back returns to the map and ends the chat: its socket closes and the process lifecycle lets it go. */
    @Test
    fun leavingTheChatClosesItsSocket() {
        activeIncident()
        // The count is taken before launch, so the last line can check that the chat leaves no
        // lasting observer behind.
        val observers = processObservers
        val chat = launch(ChatActivity::class.java)
        chat.get().onBackPressed()
        waitForStarted(MapActivity::class.java)
        assertTrue(chat.get().isFinishing)
        // The host does not finish activities by itself, so driving the rest of the lifecycle by
        // hand runs the chat's teardown.
        chat.pause().stop().destroy()
        // OkHttp's close returns false when the socket is already closing or closed, so false
        // shows the teardown closed it.
        assertFalse("closed already", chat.get().webSocket!!.close(1000, null))
        assertEquals(observers, processObservers)
    }

    /** A status check refused with only an errorMessage shows it; a gateway's error page shows the general message. */
    @Test
    fun aRefusedStatusCheckShowsItsErrorMessage() {
        val id = activeIncident()
        server.gatewayError("api/incident/$id", 404, """{"errorMessage":"Incident $id not found"}""")
        launch(ChatActivity::class.java)
        assertEquals("Incident $id not found", waitForToast())
        server.gatewayError("api/incident/$id")
        val chat = launch(ChatActivity::class.java).get()
        // The wait compares text rather than waiting for any toast, because the 404 message
        // remains the latest toast until the new one appears.
        waitFor("the general message") { ShadowToast.getTextOfLatestToast() == chat.getString(R.string.on_failure_message) }
    }
}
