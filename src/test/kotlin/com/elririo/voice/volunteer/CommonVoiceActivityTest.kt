/*
 * Opens CommonVoiceActivity for an accepted alert and checks what each side sees and can do. open
 * stores incidentId in prefs before launch, which is how the screen is pointed at the incident.
 * The tests then press buttons and read back the started intents, the server's incident state, the
 * socket frames gathered by listen, and the count of process observers.
 */
package com.elririo.voice.volunteer

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elririo.voice.AppTest
import com.elririo.voice.ChatActivity
import com.elririo.voice.R
import com.elririo.voice.incident.Alert
import com.elririo.voice.incident.acceptedAlert
import com.elririo.voice.incident.api
import com.elririo.voice.incident.listen
import com.elririo.voice.map.NeedHelp
import com.elririo.voice.models.UpdateUser
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The live incident screen, opened with the stored incidentId (a voice also has the place stored from the alert). */
class CommonVoiceActivityTest : AppTest() {

    private fun open(alert: Alert): CommonVoiceActivity {
        prefs.edit().putInt("incidentId", alert.id).apply()
        return launch(CommonVoiceActivity::class.java).get()
    }

    private fun CommonVoiceActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aVoiceSeesTheInitiatorDialsNavigatesAndClosesTheAlert() {
        // The creator's number ends in 01 and the voice's in 02, as the dialled numbers in these
        // tests show; here the voice signs in.
        val alert = acceptedAlert("94000041", 5, 79.5)
        signIn("9400004102", "Ravi Kumar")
        prefs.edit().putString("incidentLat", "24.0").putString("incidentLong", "79.5").apply()
        val frames = listen(alert.id)
        val a = open(alert)
        waitFor("the initiator") { a.text(R.id.volunteerName) == "Meera Das" }
        // The initials are the first letters of the first and last names, so Meera Das gives MD.
        assertEquals(listOf("User", "MD"), listOf(a.text(R.id.volunteerType), a.text(R.id.initials)))
        a.findViewById<View>(R.id.callBtn).performClick()
        assertEquals("tel:+919400004101", nextStarted()!!.data.toString())
        a.findViewById<View>(R.id.navigateBtn).performClick()
        // The link uses the stored incidentLat and incidentLong strings exactly as written, 24.0
        // and 79.5.
        assertEquals("http://maps.google.com/maps?q=loc:24.0,79.5 (Incident Location)", nextStarted()!!.data.toString())
        a.findViewById<View>(R.id.presciptionBtn).performClick()
        assertEquals(alert.id, waitForStarted(NeedHelp::class.java).getIntExtra("incidentId", 0))
        a.findViewById<View>(R.id.closeIncident).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing list item 1 makes the server record closingReasonId 4, so the list position is
        // not the reason id.
        assertEquals("Supplies were delivered", dialog.listView.adapter.getItem(1))
        shadowOf(dialog.listView).performItemClick(1)
        waitFor("INCIDENT_CLOSE on the socket") { frames.any { "INCIDENT_CLOSE" in it } }
        synchronized(server) { server.incidents[alert.id]!!.let { assertEquals("Closed" to 4, it.status to it.closingReasonId) } }
        // Closing removes incidentId from prefs, yet the chat button still works afterwards.
        assertFalse(prefs.contains("incidentId"))
        a.findViewById<View>(R.id.chatBtn).performClick()
        waitForStarted(ChatActivity::class.java)
    }

    /** The initiator's counterpart is the voice; the voice's stored picture replaces the initials. */
    @Test
    fun theInitiatorSeesTheVoiceWithItsPicture() {
        val alert = acceptedAlert("94000042", 5, 80.0)
        val voiceId = server.user("9400004202")!!.id
        // Any PNG serves as the picture, and its key is userId/uuid-fileName, which matches the
        // dpUuid u1 and dpFileName me.png set next.
        val png = File("src/main/res/drawable/green_marker_icon.png").readBytes().toRequestBody()
        api.putProfileImg(server.profileImgUrl + "profile", png, "$voiceId/u1-me.png", alert.voice).execute()
        api.updateUserValues(voiceId, UpdateUser().apply { dpFileName = "me.png"; dpBucketName = "profile"; dpUuid = "u1" }, alert.voice).execute()
        val a = open(alert)
        waitFor("the voice") { a.text(R.id.volunteerName) == "Ravi Kumar" }
        // The initials are set first and hidden once the picture loads.
        assertEquals("RK", a.text(R.id.initials))
        waitFor("the picture") { a.findViewById<View>(R.id.initials).visibility == View.INVISIBLE }
        a.findViewById<View>(R.id.callBtn).performClick()
        assertEquals("tel:+919400004202", nextStarted()!!.data.toString())
    }

    /**
     * A one-letter name with nothing stored from a check call: the screen opens, its drawer opens and
     * closes, the place is followed again after a pause, a close refused through a gateway's error page
     * shows the general message, and a destroyed screen lets go of its socket and observer.
     */
    @Test
    fun aScreenResumedAfterAPauseFollowsThePlaceAndLetsGoWhenDestroyed() {
        val alert = acceptedAlert("94000043", 5, 80.5)
        signIn("9400004303", "Z")
        // With these two entries removed, closingQues still fills, as the wait below checks.
        prefs.edit().remove("closureReportQuestionObj").remove("cancellingReasonObj")
            .putString("incidentLat", "24.0").putString("incidentLong", "80.5").apply()
        // The count is taken before launch, so the later checks show that the screen adds one
        // observer and that destroy removes it.
        val observers = processObservers
        prefs.edit().putInt("incidentId", alert.id).apply()
        val screen = launch(CommonVoiceActivity::class.java)
        val a = screen.get()
        assertEquals("Z", a.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.nvhUserText).text.toString())
        openAndCloseDrawer(a)
        shadowOf(Looper.getMainLooper()).idle()
        // The fix below comes after a pause and resume, so the marker shows that following carried
        // on.
        screen.pause().resume()
        deviceAt(24.1, 80.6)
        val map = (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).googleMap
        waitFor("the incident marker") { map.markers.any { it.title == "Incident Location" } }
        waitFor("the closing reasons") { a.closingQues.isNotEmpty() }
        server.gatewayError("api/incident/status")
        a.findViewById<View>(R.id.closeIncident).performClick()
        // Item 0 is chosen while the status endpoint returns the error page.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        assertEquals(a.getString(R.string.on_failure_message), waitForToast())
        assertEquals(observers + 1, processObservers)
        screen.pause().stop().destroy()
        // close returns false when a close was already under way or done, so false shows that
        // destroy closed the socket.
        assertFalse("closed already", a.webSocket!!.close(1000, null))
        assertEquals(observers, processObservers)
    }
}
