/*
 * Drives MapActivity's alert flow against the in-process server: the raise button, the
 * incident-type grid, an optional language choice, the countdown, cancelling with a reason, and
 * the screen reached when time runs out. raise performs the shared first steps and returns the
 * MapActivity that the type tap starts. relaunchPublished instead creates the incident through the
 * API and writes the preferences the raise flow leaves, so a fresh MapActivity has to resume from
 * them. Time advances with idleFor on the main looper, and server records are read inside
 * synchronized(server).
 */
package com.elririo.voice.map

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.models.IncidentRequestByType
import com.elririo.voice.models.IncidentType
import com.elririo.voice.volunteer.CommonVoiceActivity
import com.elririo.voice.volunteer.VolunteerActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Raising an alert and its countdown, cancelling it, then the grid and countdown rules. */
class RaiseAlertTest : AppTest() {
    /**
     * idleFor on this shadow moves the countdown's posted work forward without real waiting.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Used both to seed a last-known location before launch and to push a live location later.
     */
    private val locations get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)


    /**
     * A GPS location with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime
     * times.
     */
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Dialogs appear only after server replies, so this polls until the newest dialog is an
     * AlertDialog with this title, then returns it.
     */
    private fun latestDialog(title: String): AlertDialog {
        waitFor("dialog $title") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The last incident created by this phone's user; last throws if that user has raised none.
     */
    private fun newest(phone: String) = synchronized(server) { server.incidents.values.last { it.createdBy == server.user(phone)!!.id } }

    /** Home screen: raise button, the type grid, a tap on [type]; returns the screen the tap opens (with its selectedAlert). */
    private fun raise(phone: String, type: String, at: Location?): MapActivity {
        signIn(phone, "Kiran Das")
        // When at is null nothing is seeded, so the flow has to take its coordinates from stored
        // preferences.
        at?.let { locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, it) }
        val home = launch(MapActivity::class.java).get()
        waitFor("raise panel") { home.window.decorView.shown(R.id.mapActionContainer) }
        home.findViewById<Button>(R.id.raiseAlertBtn).performClick()
        val grid = home.findViewById<RecyclerView>(R.id.recyclerView)
        // Also waits for languageData in prefs, so a later language dialog has items to show.
        waitFor("incident types and languages") { home.window.decorView.shown(R.id.alertDialogLl) && prefs.contains("languageData") }
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        // The grid is measured and laid out at 1080x1920 so that view holders are bound. Without a
        // layout, findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        val cells = (0 until grid.adapter!!.itemCount).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(5, cells.size)
        cells.first { it.findViewById<TextView>(R.id.alertNameTv).text == type }.performClick()
        // The tap starts a new MapActivity. Launching it from that started intent delivers the
        // selected alert.
        return launch(MapActivity::class.java, waitForStarted(MapActivity::class.java)).get()
    }

    @Test
    fun raisedAlertCountsDownWithItsIdThenOpensResponderScreen() {
        val map = raise("9500000001", "Emotional Support", fix(22.0, 75.0))
        // Position 2 in the language list is stored on the incident as languageId 3 below.
        shadowOf(latestDialog("Choose a language").listView).performItemClick(2)
        waitFor("countdown") { map.window.decorView.shown(R.id.timerContainer) }
        val incident = newest("9500000001")
        // "Emotional Support" is sent as medical_psychological. The coordinates are stored as
        // strings taken from the seeded location.
        assertEquals(listOf("Published", "medical_psychological", 3, "22.0", "75.0"),
            synchronized(server) { listOf(incident.status, incident.type.get("type").asString, incident.languageId, incident.latitude, incident.longitude) })
        assertEquals("Alert ID: ${incident.id}", map.findViewById<TextView>(R.id.incidentId).text.toString())
        // 180 s passes this type's timeout, after which the screen starts CommonVoiceActivity.
        main.idleFor(Duration.ofSeconds(180))
        waitForStarted(CommonVoiceActivity::class.java)
    }

    @Test
    fun cancelSendsTheCheckCallReasonAndReturnsToRaisePanel() {
        val map = raise("9500000002", "Medical Supplies", fix(22.5, 75.5))
        waitFor("countdown") { map.window.decorView.shown(R.id.timerContainer) }
        // The live location is pushed once the countdown shows, and the cancel click waits for
        // cancellationQues, whose reasons the cancel dialog lists.
        locations.simulateLocation(fix(22.5, 75.5))
        waitFor("check-call reply") { map.cancellationQues.isNotEmpty() }
        map.findViewById<View>(R.id.cancelTimer).performClick()
        val dialog = latestDialog("Reason for cancellation")
        assertEquals(listOf("Raised by mistake", "Help is no longer needed", "Help came from elsewhere"),
            (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })
        // Position 1, "Help is no longer needed", is recorded as cancellingReasonId 2.
        shadowOf(dialog.listView).performItemClick(1)
        waitFor("raise panel") { map.window.decorView.shown(R.id.mapActionContainer) }
        assertFalse(map.window.decorView.shown(R.id.timerContainer))
        val incident = newest("9500000002")
        assertEquals(listOf("Cancelled", 2), synchronized(server) { listOf(incident.status, incident.cancellingReasonId) })
        // With incidentId gone from prefs, a later launch has nothing to resume.
        assertFalse(prefs.contains("incidentId"))
    }

    @Test
    fun typeWithoutLanguageRaisesAtStoredFixAndFirstAidEndsInVolunteerScreenAfterItsTimeout() {
        // No location is seeded, so the incident takes these stored strings. First Aid shows no
        // language dialog, so languageId stays null.
        prefs.edit().putString("updatedLatitude", "23.0").putString("updatedLongitude", "75.25").apply()
        val map = raise("9500000003", "Medical First Aid", null)
        waitFor("countdown") { map.window.decorView.shown(R.id.timerContainer) }
        val incident = newest("9500000003")
        assertEquals(listOf(null, "23.0", "75.25"), synchronized(server) { listOf(incident.languageId, incident.latitude, incident.longitude) })
        // After 119 s of a 120 s timeout, the timer shows "01" and nothing has started. One more
        // second starts VolunteerActivity.
        main.idleFor(Duration.ofSeconds(119))
        assertEquals("01", map.findViewById<TextView>(R.id.timerText).text.toString())
        assertNull(nextStarted())
        main.idleFor(Duration.ofSeconds(1))
        waitForStarted(VolunteerActivity::class.java)
    }

    @Test
    fun gridGivesTheLastOfAnOddCountBothColumns() {
        val types = { n: Int -> ArrayList((1..n).map { IncidentType() }) }
        // With five types, the last index (4) spans both columns and the others span one. With
        // four types, every cell spans one.
        assertEquals(listOf(1, 1, 1, 1, 2), (0..4).map(AlertSpanSizeLookup(types(5))::getSpanSize))
        assertEquals(listOf(1, 1, 1, 1), (0..3).map(AlertSpanSizeLookup(types(4))::getSpanSize))
    }

    /** What the raise flow stores for a Published alert of [type] raised [secondsAgo] ago; relaunches the home screen. */
    private fun relaunchPublished(phone: String, type: IncidentType, secondsAgo: Int): ActivityController<MapActivity> {
        val token = signIn(phone, "Meera Nair")
        val request = IncidentRequestByType().apply { incidentTypeId = type.id; latitude = "21.5"; longitude = "74.5" }
        val id = ApiUtils.apiService.createIncidentBasedOnType(request, token).execute().body()!!.id
        // currentTimeStamp is moved back secondsAgo in wall-clock milliseconds; 45 s becomes 45000
        // ms earlier.
        prefs.edit().putInt("incidentId", id).putInt("timeOutValue", type.timeout).putString("selectedAlertType", Gson().toJson(type))
            .putLong("currentTimeStamp", System.currentTimeMillis() - secondsAgo * 1000L).apply()
        return launch(MapActivity::class.java)
    }

    /**
     * Builds an IncidentType from an id, a type key and a timeout in seconds.
     */
    private fun type(id: Int, type: String, timeout: Int) = IncidentType().also { it.id = id; it.type = type; it.timeout = timeout }

    @Test
    fun publishedAlertResumesWithTheTimeLeft() {
        val map = relaunchPublished("9500000004", type(2, "medical_physical", 120), 45).get()
        waitFor("resumed countdown") { map.window.decorView.shown(R.id.timerContainer) }
        val ring = map.findViewById<ProgressBar>(R.id.circularProgressbar)
        assertEquals(120, ring.max)
        // The ring's max is the 120 s timeout. secondaryProgress holds the seconds left, 120 − 45
        // = 75, with slack down to 70 for time spent launching.
        assertTrue("${ring.secondaryProgress} s left", ring.secondaryProgress in 70..75) // the stored time is wall-clock time
        assertEquals("Alert ID: ${newest("9500000004").id}", map.findViewById<TextView>(R.id.incidentId).text.toString())
        // 75 s more uses up the remaining time.
        main.idleFor(Duration.ofSeconds(75))
        waitForStarted(CommonVoiceActivity::class.java)
    }

    @Test
    fun publishedAlertWhoseTimeRanOutGoesStraightToResponderScreen() {
        // 200 s ago is past the 120 s timeout, so the launch goes straight to VolunteerActivity
        // with no countdown to wait for.
        relaunchPublished("9500000005", type(1, "medical_first_aid", 120), 200)
        waitForStarted(VolunteerActivity::class.java)
    }

    /** Cancelling a resumed alert ends it, though the server's gateway answers with an error page. */
    @Test
    fun aResumedAlertCancelledThroughAGatewayErrorEnds() {
        val map = relaunchPublished("9500000006", type(2, "medical_physical", 120), 10).get()
        waitFor("resumed countdown") { map.window.decorView.shown(R.id.timerContainer) }
        locations.simulateLocation(fix(21.5, 74.5))
        waitFor("check-call reply") { map.cancellationQues.isNotEmpty() }
        map.findViewById<View>(R.id.cancelTimer).performClick()
        // The error is set after the cancel click and before a reason is picked, so only the
        // status call gets the error page.
        server.gatewayError("api/incident/status")
        shadowOf(latestDialog("Reason for cancellation").listView).performItemClick(0)
        waitFor("raise panel") { map.window.decorView.shown(R.id.mapActionContainer) }
        assertFalse(prefs.contains("incidentId"))
        assertFalse(map.isPublished)
    }

    /** A destroyed home screen lets go: its countdown, periodic task and process-lifecycle observer end. */
    @Test
    fun aDestroyedHomeScreenEndsItsCountdown() {
        // The process-observer count rises by one while the countdown runs and returns to this
        // value after destroy.
        val observers = processObservers
        val home = relaunchPublished("9500000007", type(2, "medical_physical", 120), 10)
        waitFor("resumed countdown") { home.get().window.decorView.shown(R.id.timerContainer) }
        assertEquals(observers + 1, processObservers)
        home.pause().stop().destroy()
        assertEquals(observers, processObservers)
        assertTrue(home.get().scheduler!!.isShutdown)
        // Even 180 s later nothing starts, so the countdown no longer fires after the scheduler is
        // shut down.
        main.idleFor(Duration.ofSeconds(180))
        assertNull(nextStarted())
    }
}
