/*
 * Checks the alert dialog a voice gets when the home screen opens from a push notification.
 * openNotification raises a type-2 alert and copies the voice's last server-side notification into
 * the launch intent as extras. It then checks the dialog's title and body. Yes must accept the
 * alert on the server and open the responder screen. No must leave the server untouched and clear
 * the stored incident.
 */
package com.elririo.voice.map

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elririo.voice.AppTest
import com.elririo.voice.incident.at
import com.elririo.voice.incident.raise
import com.elririo.voice.volunteer.CommonVoiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** A voice opens the home screen from an alert's notification (region 20.5 N 73.5 E). */
class AnswerAlertTest : AppTest() {

    /** The voice, signed in last, opens MapActivity with the notification the server sent it. */
    private fun openNotification(creator: String, voice: String): Pair<Int, MapActivity> {
        // The creator is signed in first and the voice last, so the launched screen runs in the
        // voice's session. at() puts the voice in the region so that raise notifies it.
        val token = signIn(creator, "Lata Shah")
        at(voice, signIn(voice, "Arun Das"), 20.5, 73.5)
        val id = raise(token, 2, 20.5, 73.5)
        val intent = Intent(app, MapActivity::class.java)
        // Every key and value of the newest notification becomes an extra, as a delivered push
        // would arrive.
        server.notifications(server.user(voice)!!.id).last().forEach { (k, v) -> intent.putExtra(k, v) }
        val map = launch(MapActivity::class.java, intent).get()
        // The dialog shows asynchronously after launch, hence the wait before reading it.
        waitFor("the alert dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Alert Raised", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(intent.getStringExtra("body"), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        return id to map
    }

    /**
     * Reads the incident status under the server's lock, since the server changes it on its own
     * threads.
     */
    private fun status(id: Int) = synchronized(server) { server.incidents[id]!!.status }

    @Test
    fun yesAcceptsAndOpensTheResponderScreen() {
        val (id, _) = openNotification("9650000001", "9650000002")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Yes on a type-2 alert opens CommonVoiceActivity. The server then has the incident Active
        // and this voice's notification ACCEPTED.
        waitForStarted(CommonVoiceActivity::class.java)
        assertEquals("Active", status(id))
        assertEquals("ACCEPTED", synchronized(server) { server.incidents[id]!!.notified.single { it.userId == server.user("9650000002")!!.id }.status })
    }

    @Test
    fun noForgetsTheIncident() {
        val (id, map) = openNotification("9650000003", "9650000004")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // No removes the stored incidentId and the intent's "incident" extra, starts nothing, and
        // leaves the alert Published.
        waitFor("the incident to be forgotten") { !prefs.contains("incidentId") }
        assertFalse(map.intent.hasExtra("incident"))
        assertNull(nextStarted())
        assertEquals("Published", status(id))
    }
}
