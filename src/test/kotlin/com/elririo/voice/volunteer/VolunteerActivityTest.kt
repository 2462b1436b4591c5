package com.elririo.voice.volunteer

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elririo.voice.AppTest
import com.elririo.voice.ChatActivity
import com.elririo.voice.R
import com.elririo.voice.incident.accept
import com.elririo.voice.incident.acceptedAlert
import com.elririo.voice.incident.at
import com.elririo.voice.incident.listen
import com.elririo.voice.incident.setStatus
import com.elririo.voice.interfaces.ApiUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 15: the live first-aid screen, opened with the stored incidentId. */
class VolunteerActivityTest : AppTest() {

    private fun open(id: Int, voices: Int): Pair<VolunteerActivity, RecyclerView> {
        prefs.edit().putInt("incidentId", id).apply()
        val a = launch(VolunteerActivity::class.java).get()
        val list = a.findViewById<RecyclerView>(R.id.voices_recycler_view)
        waitFor("the voices") { list.childCount == voices }
        return a to list
    }

    private fun RecyclerView.row(i: Int, id: Int): TextView = getChildAt(i).findViewById(id)

    private fun VolunteerActivity.closeWith(reason: Int) {
        findViewById<View>(R.id.closeIncident).performClick()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(reason)
    }

    @Test
    fun theMasterSeesTheVoicesDialsNavigatesAndClosesTheAlert() {
        val alert = acceptedAlert("94000051", 1, 80.5)
        signIn("9400005102", "Ravi Kumar")
        val frames = listen(alert.id)
        val (a, voices) = open(alert.id, 2)
        assertEquals(listOf("Meera Das", "You"), (0..1).map { voices.row(it, R.id.lVName).text.toString() })
        a.findViewById<View>(R.id.callBtn).performClick()
        assertEquals("tel:108", nextStarted()!!.data.toString())
        a.findViewById<View>(R.id.callVoiceBtn).performClick()
        assertEquals("tel:" + Uri.encode(ApiUtils.exoTelNumber + "${alert.id}#"), nextStarted()!!.data.toString())
        a.findViewById<View>(R.id.navigateBtn).performClick()
        assertEquals("http://maps.google.com/maps?q=loc:24.0,80.5 (Incident Location)", nextStarted()!!.data.toString())
        a.findViewById<View>(R.id.volunteerChatBtn).performClick()
        waitForStarted(ChatActivity::class.java)
        a.closeWith(1)
        waitFor("INCIDENT_CLOSE on the socket") { frames.any { "INCIDENT_CLOSE" in it } }
        synchronized(server) { server.incidents[alert.id]!!.let { assertEquals("Pending Closure Report" to 2, it.status to it.closingReasonId) } }
        assertFalse(prefs.contains("incidentId"))
    }

    /** IncidentByIdCallback: the creator first, the master (the first to accept) next, then the others; the creator may call the master. */
    @Test
    fun voicesListTheCreatorThenTheMasterThenTheOthers() {
        val other = signIn("9400005203", "Kiran Shah")
        at("9400005203", other, 24.0, 81.0)
        val alert = acceptedAlert("94000052", 1, 81.0)
        accept(other, alert.id)
        val (_, voices) = open(alert.id, 3)
        assertEquals(listOf("You", "Ravi Kumar", "Kiran Shah"), (0..2).map { voices.row(it, R.id.lVName).text.toString() })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.lMaster, R.id.callBadge).map { voices.row(1, it).visibility })
    }

    /** A close the server refuses (the alert was closed meanwhile) shows its message and keeps the stored incident. */
    @Test
    fun aRefusedCloseShowsTheServerMessage() {
        val alert = acceptedAlert("94000053", 1, 81.5)
        val (a, _) = open(alert.id, 2)
        setStatus(alert.voice, alert.id, "Closed")
        a.closeWith(0)
        assertEquals("This alert is Pending Closure Report", waitForToast())
        assertEquals(alert.id, prefs.getInt("incidentId", 0))
    }
}
