/*
 * Checks the incident list screen against the test server. Each test signs in and creates alerts
 * through the shared API helpers. It then launches the list with an "include" extra and waits for
 * the RecyclerView to fill before reading row text, status colours, click targets or the failure
 * toast. open, rows and cell are used in that order: launch, wait for exactly n attached rows,
 * then read a TextView from one of them. Every check reads laid-out child views, not adapter data,
 * so a row must be on screen to be asserted.
 */
package com.elririo.voice.incident

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.volunteer.CommonVoiceActivity
import com.elririo.voice.volunteer.VolunteerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The incident list, opened from the drawer with include "all" (created) or "accepted" (responded). */
class IncidentActivityTest : AppTest() {

    /**
     * Returns the created activity through get(). The "include" value decides which list the
     * screen loads and which title it shows: "all" shows Created Incidents and "accepted" shows
     * Responded Incidents.
     */
    private fun open(include: String) =
        launch(IncidentActivity::class.java, Intent(app, IncidentActivity::class.java).putExtra("include", include)).get()

    /**
     * childCount counts only the rows that are laid out, so a list taller than the screen would
     * never reach n. That is why the colour test asks for a tall screen.
     */
    private fun rows(a: IncidentActivity, n: Int): RecyclerView =
        a.findViewById<RecyclerView>(R.id.list_recycler_view).also { rv -> waitFor("$n rows") { rv.childCount == n } }

    /**
     * getChildAt indexes attached views in layout order, so row 0 is the first visible row.
     */
    private fun RecyclerView.cell(row: Int, id: Int): TextView = getChildAt(row).findViewById(id)

    @Test
    fun createdAlertsAreListedAndOpenTheirDetails() {
        val token = signIn("9400001101", "Meera Das")
        val id = raise(token, 5, 24.0, 76.0)
        val a = open("all")
        assertEquals("Created Incidents", a.toolbarTitle!!.text.toString())
        val rv = rows(a, 1)
        assertEquals(listOf("Alert ID: $id", "Published", "Meera Das"),
            listOf(R.id.incidentId, R.id.incidentStatus, R.id.incidentBy).map { rv.cell(0, it).text.toString() })
        rv.getChildAt(0).performClick()
        // The started intent must carry the alert's id as "incidentId". A missing extra reads as
        // the default 0 and fails against the real id.
        assertEquals(id, waitForStarted(IncidentDetailsActivity::class.java).getIntExtra("incidentId", 0))
    }

    @Test
    fun noRespondedAlertsShowTheEmptyText() {
        signIn("9400001201", "Asha Verma")
        val a = open("accepted")
        assertEquals("Responded Incidents", a.toolbarTitle!!.text.toString())
        // The empty text turns visible only after the list call returns, hence the wait instead of
        // an immediate assert.
        waitFor("the empty text") { a.noIncidents!!.visibility == View.VISIBLE }
        // The list is hidden with INVISIBLE rather than GONE when there is nothing to show.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.list_recycler_view).visibility)
    }

    /** An Active row stores its id and opens the live screen: VolunteerActivity for a first-aid current alert type. */
    @Test
    fun anActiveRespondedAlertOpensTheLiveScreenOfTheCurrentAlertType() {
        val alert = acceptedAlert("94000013", 5, 76.5)
        signIn("9400001302", "Ravi Kumar")
        // The stored currentAlertType, not the alert's own type, picks the screen. The same alert
        // opens CommonVoiceActivity for food_emergency and VolunteerActivity for
        // medical_first_aid.
        prefs.edit().putString("currentAlertType", "food_emergency").apply()
        rows(open("accepted"), 1).getChildAt(0).performClick()
        waitForStarted(CommonVoiceActivity::class.java)
        // Clicking an Active row stores its id under "incidentId" in preferences.
        assertEquals(alert.id, prefs.getInt("incidentId", 0))
        prefs.edit().putString("currentAlertType", "medical_first_aid").apply()
        rows(open("accepted"), 1).getChildAt(0).performClick()
        waitForStarted(VolunteerActivity::class.java)
    }

    /** IncidentViewHolder: a colour per status, "Pending Closure Report" as Pending Feedback uncoloured; the local date. */
    @Test
    @Config(qualifiers = "h1600dp")
    fun rowsColourEachStatusAndShowTheDate() {
        val voice = signIn("9400001402", "Ravi Kumar")
        at("9400001402", voice, 24.0, 77.0)
        val me = signIn("9400001401", "Meera Das")
        // All six alerts come from the same creator at the same spot, and the voice located there
        // first can accept them.
        fun alert(type: Int = 5) = raise(me, type, 24.0, 77.0)
        alert()
        alert().also { setStatus(me, it, "Cancelled") }
        alert().also { setStatus(me, it, "Time Out") }
        alert().also { accept(voice, it) }
        alert().also { accept(voice, it); setStatus(me, it, "Closed") }
        alert(2).also { accept(voice, it); setStatus(me, it, "Closed") }
        // The expected rows run opposite to creation order: the last-created alert, of type 2 and
        // closed, is row 0 and shows Pending Feedback. The type-5 closed alert before it shows
        // Closed.
        val rv = rows(open("all"), 6)
        listOf("Pending Feedback" to null, "Closed" to R.color.gray, "Active" to R.color.green,
            "Time Out" to R.color.colorPrimary, "Cancelled" to R.color.red, "Published" to R.color.blue
        ).forEachIndexed { row, (text, colour) ->
            val status = rv.cell(row, R.id.incidentStatus)
            assertEquals(text, status.text.toString())
            // When no colour is expected, the status must match the date's default text colour,
            // meaning the binder applied no colour. The status text is passed as the assert
            // message to name the failing row.
            assertEquals(text, colour?.let { app.getColor(it) } ?: rv.cell(row, R.id.incidentDate).currentTextColor, status.currentTextColor)
        }
        // All alerts were created moments ago, so the first row's date is today in the default
        // locale.
        assertEquals(SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(Date()), rv.cell(0, R.id.incidentDate).text.toString())
        // A row recycled from a coloured status to the pending one loses that colour.
        val recycled = rv.findViewHolderForAdapterPosition(1)!!
        // Rebinds the holder that showed position 1 (gray Closed) with position 0's data. This
        // proves the binder resets the colour instead of leaving gray behind.
        rv.adapter!!.onBindViewHolder(recycled, 0)
        assertEquals(rv.cell(0, R.id.incidentDate).currentTextColor, recycled.itemView.findViewById<TextView>(R.id.incidentStatus).currentTextColor)
    }

    /** A gateway's error page in place of the API's reply shows the general message. */
    @Test
    fun aGatewayErrorPageShowsTheGeneralMessage() {
        signIn("9400001501", "Meera Das")
        server.gatewayError("api/incidents/self")
        val a = open("all")
        // An error page instead of JSON from the list call ends in the general failure toast.
        assertEquals(a.getString(R.string.on_failure_message), waitForToast())
    }
}
