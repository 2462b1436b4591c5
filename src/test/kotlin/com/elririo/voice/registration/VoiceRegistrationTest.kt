/*
 * Fills in VoiceRegistrationActivity for a signed-in user and checks what the save sends and what
 * follows it. open signs in, writes the two static-data JSON blobs into prefs, starts the screen
 * with the userId extra and types an email made from the first name. search types a place into a
 * location fragment's field, fires the search action and runs the main looper, so the result lands
 * before the next step. The tests then read the server's copy of the user to see whether the save
 * reached it.
 */
package com.elririo.voice.registration

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.core.view.children
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.map.MapActivity
import com.elririo.voice.models.User
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Registering as a voice — email, transport mode, voice type, two base locations by place search. */
class VoiceRegistrationTest : AppTest() {

    /** Signs in with the static data the app stores (login: transport modes; map: voice types), opened as the profile opens it. */
    private fun open(phone: String, name: String): VoiceRegistrationActivity {
        val token = signIn(phone, name)
        val api = ApiUtils.apiService
        // The token from signIn authorises both static-data calls, and the replies are stored
        // before launch so that the screen finds them when it starts.
        prefs.edit().putString("staticData", Gson().toJson(api.getUserStaticData("profileType,transportMode,profileLevel", token).execute().body()))
            .putString("alertData", Gson().toJson(api.getAlertStaticData("voiceType,incidentType", token).execute().body())).apply()
        val intent = Intent(app, VoiceRegistrationActivity::class.java).putExtra("userId", "${server.user(phone)!!.id}")
        return launch(VoiceRegistrationActivity::class.java, intent).get().apply {
            findViewById<EditText>(R.id.rUserEmailValue).setText("${name.substringBefore(" ").lowercase()}@example.org")
        }
    }

    private fun VoiceRegistrationActivity.search(field: Int, place: String) {
        // The place field is the fragment's root view itself.
        val input = supportFragmentManager.findFragmentById(field)!!.view as EditText
        input.setText(place)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Idling the main looper runs the posted search result before the test reads markers or
        // saves.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The status sits two levels deep, in userStatus inside userStatus, and is read under the
     * server's lock like the other server reads here.
     */
    private fun status(phone: String) = synchronized(server) { server.user(phone)!!.json.getAsJsonObject("userStatus").getAsJsonObject("userStatus").get("status").asString }

    @Test
    fun registeringStoresTheVoiceAndOpensTheMap() {
        val a = open("9300000301", "Farah Khan")
        // Position 2 of the transport spinner is the one that is later read back as Public
        // Transport.
        a.findViewById<Spinner>(R.id.positionSpinner).setSelection(2)
        a.findViewById<LinearLayout>(R.id.voiceCheckBoxLl).children.first { (it as CheckBox).text == "Nurse" }.performClick()
        // The place text starts with latitude,longitude, and those numbers become the marker
        // position and the stored base location.
        a.search(R.id.rBaseLocationValue, "26.02,79.03 Jhansi Road")
        a.search(R.id.rBaseLocation2Value, "26.21,78.18 Gwalior")
        val map1 = (a.supportFragmentManager.findFragmentById(R.id.rBaseMap1) as SupportMapFragment).googleMap
        assertEquals(listOf("Base Location 1" to LatLng(26.02, 79.03)), map1.markers.map { it.title to it.position })
        a.findViewById<View>(R.id.registerAsVoiceSaveBtn).performClick()
        waitForStarted(MapActivity::class.java)
        assertEquals("You are registered as a voice", ShadowToast.getTextOfLatestToast())
        val user = synchronized(server) { Gson().fromJson(server.user("9300000301")!!.json, User::class.java) }
        assertEquals("WAITING_FOR_APPROVAL", user.userStatus.userStatus.status)
        assertEquals(listOf("farah@example.org", "Public Transport", "Nurse"),
            listOf(user.email, user.transportMode, user.userProfileType.userVoiceType.single().voiceType.displayName))
        // The coordinates come back as strings with the same text as the search input.
        assertEquals(listOf("26.02", "79.03", "26.21", "78.18"), user.userLocation.let {
            listOf(it.baseLocation1.latitude, it.baseLocation1.longitude, it.baseLocation2.latitude, it.baseLocation2.longitude) })
        // The stored user is now the voice the server answered.
        assertEquals("WAITING_FOR_APPROVAL", Gson().fromJson(prefs.getString("userData", ""), User::class.java).userStatus.userStatus.status)
    }

    /** A save that met a gateway's error page shows the general message; saving again sends each choice once. */
    @Test
    fun aSaveAfterAFailedOneSendsEachChoiceOnce() {
        val a = open("9300000303", "Hema Rao")
        a.search(R.id.rBaseLocationValue, "26.02,79.03 Jhansi Road")
        a.search(R.id.rBaseLocation2Value, "26.21,78.18 Gwalior")
        // Only the save endpoint fails, because both place searches have already gone through.
        server.gatewayError("api/v2/user/registerVolunteer")
        a.findViewById<View>(R.id.registerAsVoiceSaveBtn).performClick()
        assertEquals(a.getString(R.string.on_failure_message), waitForToast())
        a.findViewById<View>(R.id.registerAsVoiceSaveBtn).performClick()
        waitForStarted(MapActivity::class.java)
        // After one failed save and one good save, the user has one voice type and two base
        // locations, so the first attempt's choices were not added twice.
        assertEquals(1 to 2, a.userDetails!!.voiceType.size to a.userDetails!!.baseLocations.size)
    }

    @Test
    fun missingBaseLocationShowsFillAllDetailsAndSendsNothing() {
        val a = open("9300000302", "Gita Roy")
        // A place the search cannot read is reported, not taken.
        a.search(R.id.rBaseLocationValue, "somewhere")
        assertEquals(a.getString(R.string.on_failure_message), ShadowToast.getTextOfLatestToast())
        a.search(R.id.rBaseLocationValue, "26.02,79.03 Jhansi Road")
        a.findViewById<View>(R.id.registerAsVoiceSaveBtn).performClick()
        // The save stops at this check because only the first base location is set.
        assertEquals("Please fill in all details", ShadowToast.getTextOfLatestToast())
        assertEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertNull(nextStarted())
        // The account keeps its REGISTERED status because nothing was sent.
        assertEquals("REGISTERED", status("9300000302"))
    }
}
