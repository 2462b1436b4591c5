/*
 * Opens VolunteerActivity for accepted alerts and checks the voices list, the call, chat and
 * navigate buttons, closing, and the map and the screen's socket and observer over its life. open
 * stores incidentId before launch and waits until the RecyclerView shows the expected number of
 * rows. row reads one TextView from a shown row, and closeWith picks a closing reason by its list
 * position in the close dialog. The last test drives VolunteerAdapter directly, binding one view
 * holder to different users to check that nothing from an earlier user stays on it.
 */
package com.elririo.voice.volunteer

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elririo.voice.AppTest
import com.elririo.voice.ChatActivity
import com.elririo.voice.R
import com.elririo.voice.incident.accept
import com.elririo.voice.incident.acceptedAlert
import com.elririo.voice.incident.api
import com.elririo.voice.incident.at
import com.elririo.voice.incident.listen
import com.elririo.voice.incident.setStatus
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.models.UpdateUser
import com.elririo.voice.models.User
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The live first-aid screen, opened with the stored incidentId. */
class VolunteerActivityTest : AppTest() {
    /**
     * idle and idleFor run or advance the main looper's queued work.
     */
    private val main get() = shadowOf(Looper.getMainLooper())

    private fun open(id: Int, voices: Int): Pair<VolunteerActivity, RecyclerView> {
        prefs.edit().putInt("incidentId", id).apply()
        val a = launch(VolunteerActivity::class.java).get()
        val list = a.findViewById<RecyclerView>(R.id.voices_recycler_view)
        // The rows are counted as laid-out children, so voices must match exactly what the list
        // will show.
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
        // Uri.encode turns # into %23, so for alert id N the data is tel: followed by the
        // configured number, then N%23.
        assertEquals("tel:" + Uri.encode(ApiUtils.exoTelNumber + "${alert.id}#"), nextStarted()!!.data.toString())
        a.findViewById<View>(R.id.navigateBtn).performClick()
        assertEquals("http://maps.google.com/maps?q=loc:24.0,80.5 (Incident Location)", nextStarted()!!.data.toString())
        a.findViewById<View>(R.id.volunteerChatBtn).performClick()
        waitForStarted(ChatActivity::class.java)
        a.closeWith(1)
        waitFor("INCIDENT_CLOSE on the socket") { frames.any { "INCIDENT_CLOSE" in it } }
        // On this screen reason 1 gives closingReasonId 2 and the status Pending Closure Report,
        // unlike the voice screen, where closing gives Closed.
        synchronized(server) { server.incidents[alert.id]!!.let { assertEquals("Pending Closure Report" to 2, it.status to it.closingReasonId) } }
        assertFalse(prefs.contains("incidentId"))
    }

    /** IncidentByIdCallback: the creator first, the master (the first to accept) next, then the others; the creator may call the master. */
    @Test
    fun voicesListTheCreatorThenTheMasterThenTheOthers() {
        val other = signIn("9400005203", "Kiran Shah")
        // The other user is placed at 24.0,81.0, at the same longitude as the alert created next.
        at("9400005203", other, 24.0, 81.0)
        val alert = acceptedAlert("94000052", 1, 81.0)
        accept(other, alert.id)
        val (_, voices) = open(alert.id, 3)
        // You is in the creator's place; Ravi Kumar accepted first and is the master, and Kiran
        // Shah accepted later.
        assertEquals(listOf("You", "Ravi Kumar", "Kiran Shah"), (0..2).map { voices.row(it, R.id.lVName).text.toString() })
        // Row 1, the master's row, shows both the master badge and the call badge.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.lMaster, R.id.callBadge).map { voices.row(1, it).visibility })
    }

    /** A close the server refuses (the alert was closed meanwhile) shows its message and keeps the stored incident. */
    @Test
    fun aRefusedCloseShowsTheServerMessage() {
        val alert = acceptedAlert("94000053", 1, 81.5)
        val (a, _) = open(alert.id, 2)
        // The voice closes the alert on the server after the screen has loaded it, so the screen's
        // close meets a changed state.
        setStatus(alert.voice, alert.id, "Closed")
        a.closeWith(0)
        assertEquals("This alert is Pending Closure Report", waitForToast())
        // incidentId stays stored, unlike after a close the server accepts.
        assertEquals(alert.id, prefs.getInt("incidentId", 0))
    }

    /**
     * A one-letter name with nothing stored from a check call, and the incident's place not known yet:
     * the screen opens, its drawer opens and closes, fixes go on after a pause, each leaving one "You"
     * marker and one incident marker, and a destroyed screen lets go of its socket and observer.
     */
    @Test
    fun fixesKeepOneMarkerEachAndADestroyedScreenLetsGo() {
        val alert = acceptedAlert("94000054", 1, 82.0)
        signIn("9400005403", "Z")
        prefs.edit().remove("closureReportQuestionObj").remove("cancellingReasonObj").putInt("incidentId", alert.id).apply()
        // With the incident fetch answered by an error page, the first fix shows only the You
        // marker.
        server.gatewayError("api/incident/${alert.id}")
        val observers = processObservers
        val screen = launch(VolunteerActivity::class.java)
        val a = screen.get()
        assertEquals("Z", a.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.nvhUserText).text.toString())
        openAndCloseDrawer(a)
        main.idle()
        val map = (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).googleMap
        screen.pause().resume()
        deviceAt(24.1, 82.1)
        waitFor("the first fix") { map.markers.map { it.title } == listOf("You") }
        // The place is written to prefs only now, so only a later fix can add the incident marker.
        prefs.edit().putString("incidentLat", "24.0").putString("incidentLong", "82.0").apply()
        repeat(2) {
            // Each round moves the main looper on two minutes before a new fix at the same point,
            // and after two rounds there are still two markers, so fixes replace markers rather
            // than add them.
            main.idleFor(Duration.ofMinutes(2))
            deviceAt(24.1, 82.1)
        }
        waitFor("the markers") { map.markers.size == 2 }
        assertEquals(setOf("You", "Incident Location"), map.markers.map { it.title }.toSet())
        assertEquals(observers + 1, processObservers)
        screen.pause().stop().destroy()
        // As on the voice screen, false means that destroy had already closed the socket.
        assertFalse("closed already", a.webSocket!!.close(1000, null))
        assertEquals(observers, processObservers)
    }

    /** VoiceViewHolder: a recycled row shows only its own user, and a late picture of the last one never lands on it. */
    @Test
    fun aRecycledRowShowsOnlyItsOwnUser() {
        // Reads a user's stored JSON under the server's lock.
        fun user(phone: String) = synchronized(server) { Gson().fromJson(server.user(phone)!!.json, User::class.java) }
        signIn("9400005502", "Ravi Kumar")
        signIn("9400005503", "R")
        val token = signIn("9400005501", "Meera Das")
        val id = server.user("9400005501")!!.id
        val png = File("src/main/res/drawable/green_marker_icon.png").readBytes().toRequestBody()
        // Only the creator, Meera Das, gets a picture, and the other two keep their text.
        api.putProfileImg(server.profileImgUrl + "profile", png, "$id/u1-me.png", token).execute()
        api.updateUserValues(id, UpdateUser().apply { dpFileName = "me.png"; dpBucketName = "profile"; dpUuid = "u1" }, token).execute()
        val (creator, master, plain) = listOf("9400005501", "9400005502", "9400005503").map(::user)
        // The list is creator, master and plain user, so positions 0, 1 and 2 are those three.
        val adapter = VolunteerAdapter(app, arrayListOf(creator, master, plain), creator, master, true, "7")
        // One holder is made and rebound to each position, the way a RecyclerView reuses a row.
        val row = adapter.onCreateViewHolder(FrameLayout(app), 0)
        // The row is measured and laid out by hand because no RecyclerView hosts it.
        row.itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        row.itemView.layout(0, 0, row.itemView.measuredWidth, row.itemView.measuredHeight)
        val text = row.itemView.findViewById<TextView>(R.id.lvText)
        val image = row.itemView.findViewById<ImageView>(R.id.lvUserImg)
        adapter.onBindViewHolder(row, 1)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.lMaster, R.id.callBadge).map { row.itemView.findViewById<View>(it).visibility })
        // Rebinding the master's holder to the plain user must hide both badges and leave no click
        // listeners.
        adapter.onBindViewHolder(row, 2)
        assertEquals("R", text.text.toString())
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.lMaster, R.id.callBadge).map { row.itemView.findViewById<View>(it).visibility })
        assertFalse(image.hasOnClickListeners() || text.hasOnClickListeners())
        adapter.onBindViewHolder(row, 0)
        waitFor("the creator's picture") { text.visibility == View.INVISIBLE && image.drawable != null }
        // Moving to another user right after the picture shows clears the picture and shows the
        // text again.
        adapter.onBindViewHolder(row, 2)
        assertEquals(View.VISIBLE, text.visibility)
        assertNull(image.drawable)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 2)
        // Binding the creator and then at once the plain user starts a picture load that must not
        // land, and after 500 ms the row still shows R's text and no image.
        val settled = System.currentTimeMillis() + 500
        waitFor("the creator's late picture") { System.currentTimeMillis() > settled }
        assertEquals(View.VISIBLE, text.visibility)
        assertNull(image.drawable)
    }
}
