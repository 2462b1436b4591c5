/*
 * Checks where the home screen sends a user when preferences already hold an incidentId. The
 * creator of an Active alert goes to the responder screen of its type. An accepted voice goes to
 * VolunteerActivity for a type-1 alert. A chat notification instead opens exactly one
 * ChatActivity. A cancelled alert leaves the user on the raise panel with nothing started. alert
 * builds the server state, and open sets the session and stored incident before launch.
 */
package com.elririo.voice.map

import android.content.Intent
import android.view.View
import com.elririo.voice.AppTest
import com.elririo.voice.ChatActivity
import com.elririo.voice.R
import com.elririo.voice.incident.accept
import com.elririo.voice.incident.at
import com.elririo.voice.incident.raise
import com.elririo.voice.incident.setStatus
import com.elririo.voice.volunteer.CommonVoiceActivity
import com.elririo.voice.volunteer.VolunteerActivity
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** MapActivity.checkIncidentStatus: the stored incident routes the user by role and status (region 19.5 N 72.5 E). */
class IncidentRoutingTest : AppTest() {

    /** An alert of [type] by "<prefix>1" that "<prefix>2" was notified of; returns its id. */
    private fun alert(prefix: String, type: Int, accepted: Boolean): Int {
        // The voice "<prefix>2" is signed in and located first so it is notified. The creator
        // "<prefix>1" is signed in only to raise the alert.
        val voice = signIn("${prefix}2", "Arun Das")
        at("${prefix}2", voice, 19.5, 72.5)
        val id = raise(signIn("${prefix}1", "Lata Shah"), type, 19.5, 72.5)
        if (accepted) accept(voice, id)
        return id
    }

    /**
     * The incidentId is stored before launch because the routing reads it when the screen starts.
     */
    private fun open(phone: String, id: Int, intent: Intent? = null): MapActivity {
        signIn(phone)
        prefs.edit().putInt("incidentId", id).apply()
        return launch(MapActivity::class.java, intent).get()
    }

    @Test
    fun initiatorOfActiveAlertGoesToTheResponderScreenOfItsType() {
        // Both alerts share a prefix, so they have the same two users but different ids and types.
        val other = alert("964000000", 2, true)
        val firstAid = alert("964000000", 1, true)
        // The creator's Active type-2 alert opens CommonVoiceActivity, and its type-1 alert opens
        // VolunteerActivity.
        open("9640000001", other)
        waitForStarted(CommonVoiceActivity::class.java)
        open("9640000001", firstAid)
        waitForStarted(VolunteerActivity::class.java)
        // A chat notification, whatever else it carries, opens one chat.
        open("9640000001", other, Intent(app, MapActivity::class.java).putExtra("messageType", "CHAT_MESSAGE").putExtra("body", "Hi"))
        // The chat notification wins over the responder screen, and the null next start shows
        // nothing else was started.
        waitForStarted(ChatActivity::class.java)
        assertNull(nextStarted())
    }

    @Test
    fun acceptedVoiceGoesToTheResponderScreenOrToChat() {
        val id = alert("964000001", 1, true)
        open("9640000012", id)
        waitForStarted(VolunteerActivity::class.java)
        open("9640000012", id, Intent(app, MapActivity::class.java).putExtra("messageType", "CHAT_MESSAGE").putExtra("body", "Hi"))
        // A voice who arrives from a chat notification gets the fromChatNotification flag.
        assertTrue(waitForStarted(ChatActivity::class.java).getBooleanExtra("fromChatNotification", false))
        assertNull(nextStarted())
    }

    @Test
    fun endedAlertShowsTheRaisePanel() {
        val id = alert("964000002", 2, false)
        // The creator cancels the alert before any voice accepts it.
        setStatus(signIn("9640000021"), id, "Cancelled")
        val map = open("9640000022", id)
        waitFor("the raise panel") { map.findViewById<View>(R.id.mapActionContainer).visibility == View.VISIBLE }
        assertNull(nextStarted())
    }
}
