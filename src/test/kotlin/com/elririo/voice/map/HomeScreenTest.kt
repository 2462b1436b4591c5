/*
 * Checks the home screen for a signed-in user. One test covers the profile header, the picture,
 * the nearby-voice count and marker, and a later report that recounts and refreshes the stored
 * questions. One checks that reports continue after a pause and an error page, and one shows the
 * badge of a voice waiting for approval. One checks that a changed device id logs the user out.
 * Location reports are driven by deviceAt, and the gap between reports is passed by advancing the
 * main looper's clock two minutes.
 */
package com.elririo.voice.map

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.incident.api
import com.elririo.voice.models.CheckCallRequest
import com.elririo.voice.models.RegisterAsVolunteer
import com.elririo.voice.models.UpdateUser
import com.elririo.voice.registration.LoginActivity
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.Gson
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONArray
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration

/** The home screen of a logged-in user (region around 20.0 N 73.0 E). */
class HomeScreenTest : AppTest() {

    @Test
    fun homeScreenShowsProfileAndNearbyVoices() {
        // A second user reports from (20.05, 73.05), so the server holds them as a voice near the
        // region.
        val near = signIn("9600000002", "Near Voice")
        api.checkLocationCall(CheckCallRequest().apply {
            deviceId = "device-9600000002"; location.latitude = "20.05"; location.longitude = "73.05" }, near).execute()
        val token = signIn("9600000001", "Ravi Kumar")
        // A profile picture, uploaded and stored as ProfileActivity does it.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val id = server.user("9600000001")!!.id
        // The upload path is the user id, then dpUuid and dpFileName joined by a hyphen, matching
        // the values stored below. A 4x4 PNG is enough for a drawable to load.
        api.putProfileImg(server.profileImgUrl + "profile", png.toByteArray().toRequestBody(), "$id/u1-me.png", token).execute()
        val user = api.updateUserValues(id, UpdateUser().apply { dpBucketName = "profile"; dpUuid = "u1"; dpFileName = "me.png" }, token).execute().body()
        // The updated profile is stored as JSON under the key the home screen reads.
        prefs.edit().putString("userProfileData", Gson().toJson(user)).apply()

        val map = launch(MapActivity::class.java).get()
        val header = map.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).getHeaderView(0)
        waitFor("the raise panel") { map.findViewById<View>(R.id.mapActionContainer).visibility == View.VISIBLE }
        assertEquals("+919600000001", map.findViewById<TextView>(R.id.description).text.toString())
        assertEquals(View.GONE, map.findViewById<View>(R.id.voiceBadge).visibility)
        // The initials are the first letters of the two name words: the signed-in test user's
        // two-word name gives "RK".
        assertEquals("RK", header.findViewById<TextView>(R.id.nvhUserText).text.toString())
        assertEquals("+919600000001", header.findViewById<TextView>(R.id.nvhPhoneNumber).text.toString())
        waitFor("the profile picture") { header.findViewById<ImageView>(R.id.nvhUserIcon).drawable != null }
        // Once the picture loads, the initials are hidden with INVISIBLE.
        assertEquals(View.INVISIBLE, header.findViewById<View>(R.id.nvhUserText).visibility)

        deviceAt(20.0, 73.0)
        val responders = map.findViewById<TextView>(R.id.respondersText)
        waitFor("the responders count") { responders.text.isNotEmpty() }
        // The count includes only the neighbour and not the reporting user. The neighbour shows as
        // a purple "VoICE" marker at its reported latitude.
        assertEquals("1 responders near you", responders.text.toString())
        val marker = (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).googleMap.markers.single()
        assertEquals("VoICE", marker.title)
        assertEquals(20.05, marker.position.latitude, 1e-9)
        assertEquals(R.drawable.purple_marker_icon, marker.icon!!.resourceId)
        // The report also stored the user's own position on the server.
        assertEquals(20.0, server.user("9600000001")!!.latitude!!, 1e-9)

        // The next report, two minutes later and out of the neighbour's range, recounts and stores the questions afresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        deviceAt(20.3, 73.3)
        waitFor("the new count") { responders.text.startsWith("0 ") }
        // Each report's configuration overwrites the stored question lists. Each list holds three
        // entries, and the second closing question is checked by its title.
        assertTrue(prefs.getString("cancellingReasonObj", "")!!.contains("Raised by mistake"))
        assertEquals("Taken to a hospital", JSONArray(prefs.getString("closingReasonObj", "")).getJSONObject(1).getString("questionTitle"))
        assertEquals(3, JSONArray(prefs.getString("closingReasonObj", "")).length())
        assertEquals(3, JSONArray(prefs.getString("closureReportQuestionObj", "")).length())
    }

    /** Reports stop on pause and start again on resume; a gateway's error page in place of a reply is passed over. */
    @Test
    fun reportsGoOnAfterAPauseAndAGatewayError() {
        signIn("9600000005", "A")
        val home = launch(MapActivity::class.java)
        val map = home.get()
        waitFor("the raise panel") { map.findViewById<View>(R.id.mapActionContainer).visibility == View.VISIBLE }
        // With a one-letter name the initials field shows just that letter.
        assertEquals("A", map.findViewById<TextView>(R.id.userText).text.toString())
        shadowOf(Looper.getMainLooper()).idle()
        // Pausing and resuming must restart the reports rather than leave them stopped.
        home.pause().resume()
        // The first report after resuming gets an error page in place of its reply. The next
        // report, two minutes on, must still fill the count.
        server.gatewayError("api/checkCall")
        deviceAt(20.3, 73.3)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        deviceAt(20.3, 73.3)
        val responders = map.findViewById<TextView>(R.id.respondersText)
        waitFor("the responders count") { responders.text.isNotEmpty() }
    }

    @Test
    fun volunteerWaitingForApprovalGetsTheWaitingBadge() {
        api.registerAsVoiceV2(RegisterAsVolunteer().apply { email = "v@example.com"; transportMode = 1 },
            signIn("9600000003", "Kavya")).execute()
        signIn("9600000003", "Kavya")
        val badge = launch(MapActivity::class.java).get().findViewById<TextView>(R.id.voiceBadge)
        // A registered voice not yet approved gets the badge, which appears only after the profile
        // loads.
        waitFor("the badge") { badge.visibility == View.VISIBLE }
        assertEquals("Waiting for approval", badge.text.toString())
    }

    @Test
    fun deviceIdMismatchLogsOut() {
        signIn("9600000004", "Old Phone")
        // The stored deviceId is replaced, so the next report carries a different one. That reply
        // must send the user to login with a toast, clear isLoggedIn and finish the screen.
        prefs.edit().putString("deviceId", "device-replaced").apply()
        val map = launch(MapActivity::class.java).get()
        waitFor("the raise panel") { map.findViewById<View>(R.id.mapActionContainer).visibility == View.VISIBLE }
        deviceAt(20.3, 73.3)
        waitForStarted(LoginActivity::class.java)
        assertEquals(map.getString(R.string.logged_in_already), waitForToast())
        assertFalse(prefs.getBoolean("isLoggedIn", false))
        assertTrue(map.isFinishing)
    }
}
