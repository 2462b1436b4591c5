/*
 * Checks the incident details screen. Each test builds an alert through the shared helpers and
 * opens the screen with its id. It then waits for the details call to fill the status before
 * asserting fields, the map marker, the voices list, the closure button and the attachment picker.
 * Which closure action appears depends on the status and on who is signed in, so the tests switch
 * the session between creator and voice. Server state is read or changed under the server's lock
 * because the test server runs on its own threads.
 */
package com.elririo.voice.incident

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.map.NeedHelp
import com.elririo.voice.volunteer.CloseIncidentActivity
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The incident details, opened from a list row with the incidentId extra. */
class IncidentDetailsActivityTest : AppTest() {

    /**
     * currentUserId is passed empty; the screen is told which incident to load only through
     * incidentId.
     */
    private fun open(id: Int) = launch(IncidentDetailsActivity::class.java,
        Intent(app, IncidentDetailsActivity::class.java).putExtra("currentUserId", "").putExtra("incidentId", id)).get()

    private fun IncidentDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aClosedAlertShowsItsDetailsVoicesFeedbackAndPrescriptions() {
        val alert = acceptedAlert("94000021", 5, 78.0)
        setStatus(alert.creator, alert.id, "Closed")
        // The attachment is added straight into the server's stored incident, under its lock,
        // since no helper uploads one.
        synchronized(server) {
            server.incidents[alert.id]!!.attachments.add(JsonObject().apply { addProperty("id", 1); addProperty("fileName", "rx-1.pdf") })
        }
        val a = open(alert.id)
        // The status field fills only after the details reply, so every later read of the other
        // fields waits on it first.
        waitFor("the details") { a.text(R.id.incidentStatus) == "Closed" }
        assertEquals("Alert ID: ${alert.id}", a.toolbarTitle!!.text.toString())
        assertEquals(listOf("Food Emergency", "Meera Das", "+919400002101", SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(Date())),
            listOf(R.id.alertTypeValue, R.id.createdByValue, R.id.phoneValue, R.id.createdOnValue).map { a.text(it) })
        // Running the main looper lets the map fragment's asynchronous setup place its marker
        // before the markers are read.
        shadowOf(Looper.getMainLooper()).idle()
        val map = (a.supportFragmentManager.findFragmentById(R.id.incidentMap) as SupportMapFragment).googleMap
        // There is exactly one marker, at the alert's location: latitude 24.0 from acceptedAlert
        // and the longitude given to it.
        assertEquals(LatLng(24.0, 78.0), map.markers.single().position)
        val voices = a.findViewById<RecyclerView>(R.id.voices_recycler_view)
        waitFor("the voices") { voices.childCount == 2 }
        // acceptedAlert signs the creator in last, so the creator's own entry reads "You". The
        // responder's entry shows the lMaster view.
        assertEquals(listOf("You", "Ravi Kumar"), (0..1).map { voices.getChildAt(it).findViewById<TextView>(R.id.lVName).text.toString() })
        assertEquals(View.VISIBLE, voices.getChildAt(1).findViewById<View>(R.id.lMaster).visibility)
        // For a Closed alert the closure button reads "View Feedback" and opens
        // CloseIncidentActivity for the same id.
        assertEquals("View Feedback", a.text(R.id.closureReport))
        a.findViewById<View>(R.id.closureReport).performClick()
        assertEquals(alert.id, waitForStarted(CloseIncidentActivity::class.java).getIntExtra("incidentId", 0))
        a.findViewById<View>(R.id.attachmentsBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The picker's label does not show the stored file name, but the opened URL does. The URL
        // is the prescription base, then the incident id, then the stored fileName.
        assertEquals("1 - Prescription.pdf", dialog.listView.adapter.getItem(0))
        shadowOf(dialog.listView).performItemClick(0)
        assertEquals(ApiUtils.prescriptionBaseUrl + "${alert.id}/rx-1.pdf", waitForStarted(NeedHelp::class.java).getStringExtra("attachmentUrl"))
    }

    /** A pending first-aid report is the master's to fill (the closure form), not the creator's. */
    @Test
    fun aPendingFirstAidReportIsOfferedToTheMasterOnly() {
        val alert = acceptedAlert("94000022", 1, 78.5)
        // Here the voice, not the creator, closes a type-1 alert, and the creator then sees
        // "Pending Feedback".
        setStatus(alert.voice, alert.id, "Closed")
        var a = open(alert.id)
        waitFor("the details") { a.text(R.id.incidentStatus) == "Pending Feedback" }
        // The creator, signed in last, gets no closure button at all (GONE).
        assertEquals(View.GONE, a.findViewById<View>(R.id.closureReport).visibility)
        // Signing in as the voice switches the stored session, so the reopened screen is seen by
        // the master.
        signIn("9400002202", "Ravi Kumar")
        a = open(alert.id)
        waitFor("the closure report") { a.findViewById<View>(R.id.closureReport).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.closureReport).performClick()
        val form = waitForStarted(NeedHelp::class.java)
        // The master's button opens the closure form from the test server's configuration, flagged
        // with fromClosure.
        assertEquals("https://forms.example/closure", form.getStringExtra("closureFormUrl"))
        assertTrue(form.getBooleanExtra("fromClosure", false))
    }

    /** With no closure questions stored yet the screen opens; a gateway's error page shows the general message. */
    @Test
    fun opensWithNothingStoredAndShowsAGatewayErrorAsTheGeneralMessage() {
        signIn("9400002301", "Meera Das")
        // Id 77 is never created. With no at() call no closure questions are stored, and the
        // details call gets an error page.
        server.gatewayError("api/incident/77")
        val a = open(77)
        assertEquals(a.getString(R.string.on_failure_message), waitForToast())
    }
}
