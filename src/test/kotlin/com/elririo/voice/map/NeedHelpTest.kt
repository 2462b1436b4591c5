/*
 * Checks that NeedHelp chooses its toolbar title and first loaded URL from the launching intent's
 * extras, and that its WebView client handles in-page links and "thankyou" pages. Every case goes
 * through open, which returns the started activity, and web, whose shadow records the last URL
 * loaded. closure, registration and prescription are getters, so each use builds a new Intent and
 * extras never carry over between launches. Tests sign in first because several URLs carry the
 * signed-in user's id, phone and name.
 */
package com.elririo.voice.map

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.volunteer.CommonVoiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** NeedHelp loads the page each caller asks for; a "thankyou" page routes on. */
class NeedHelpTest : AppTest() {
    /**
     * setClass changes and returns the same intent, so callers can pass a bare Intent that holds
     * only extras.
     */
    private fun open(intent: Intent) = launch(NeedHelp::class.java, intent.setClass(app, NeedHelp::class.java)).get()
    private fun NeedHelp.web() = findViewById<WebView>(R.id.needHelpWv)

    /**
     * The closure form's base URL and incident id 12 come back in the expected URL as id=12,
     * followed by the user's phone and URL-encoded name.
     */
    private val closure get() = Intent().putExtra("fromClosure", true).putExtra("closureFormUrl", "https://forms.example/closure").putExtra("incidentId", 12)
    private val registration get() = Intent().putExtra("fromVoiceRegistration", true).putExtra("userStatus", "REGISTERED")
    private val prescription get() = Intent().putExtra("showPrescriptionForm", true).putExtra("docName", "Dr Rao").putExtra("regNo", "R1")
        .putExtra("docEmailId", "rao@example.org").putExtra("patientName", "Hari").putExtra("incidentId", 12)
        .putExtra("phone", "9300000799").putExtra("consultationDate", "2026-01-02")

    @Test
    fun eachCallerGetsItsPage() {
        signIn("9300000701", "Hari Lal")
        val id = server.user("9300000701")!!.id
        // Each entry pairs an intent with the expected title and URL. The phone appears as ten
        // digits, without the +91 the user data stores. A waiting-for-approval registration gets a
        // fixed done page instead of the form. An attachment gets an empty title and loads through
        // onlinePdfUrl. An intent with no known extra falls through to the responder help page. In
        // the prescription URL, the space in the doctor's name becomes %20 and the email's @
        // becomes %40.
        val pages = listOf(
            closure to ("Closure Report" to "https://forms.example/closure?id=12&ph=9300000701&n=Hari%20Lal"),
            registration to ("Register as a Voice" to "https://dashboard.example/public/register?id=$id&phone=9300000701&name=Hari%20Lal"),
            Intent().putExtra("fromVoiceRegistration", true).putExtra("userStatus", "WAITING_FOR_APPROVAL")
                to ("Register as a Voice" to ApiUtils.voiceRegistrationDoneUrl),
            Intent().putExtra("needHelpForInitiator", true) to ("Need Help" to ApiUtils.onlinePdfUrl + ApiUtils.initiatorNeedHelpUrl),
            prescription to ("Prescription" to ApiUtils.prescriptionFormUrl +
                "Dr%20Rao&regNumber=R1&email=rao%40example.org&patientName=Hari&id=12&&phone=9300000799&date=2026-01-02"),
            Intent().putExtra("fromPrivacy", true) to ("Privacy Policy" to ApiUtils.privacyPolicyUrl),
            Intent().putExtra("attachmentUrl", "https://files.example/a.pdf") to ("" to ApiUtils.onlinePdfUrl + "https://files.example/a.pdf"),
            Intent() to ("Need Help" to ApiUtils.onlinePdfUrl + ApiUtils.responderNeedHelpUrl))
        // Title and URL are compared as one pair, so a failure shows both at once.
        for ((intent, page) in pages) {
            val a = open(intent)
            assertEquals(page, a.findViewById<TextView>(R.id.toolbarTitle).text.toString() to shadowOf(a.web()).lastLoadedUrl)
        }
        // A stored number shorter than ten digits is sent whole.
        prefs.edit().putString("userData", prefs.getString("userData", "")!!.replace("+919300000701", "108")).apply()
        // Here "108" appears unchanged as ph=108, while the full stored number above lost its +91.
        assertEquals("https://forms.example/closure?id=12&ph=108&n=Hari%20Lal", shadowOf(open(closure).web()).lastLoadedUrl)
    }

    @Test
    fun thankYouPageRoutesOnAndLinksOpenInPlace() {
        signIn("9300000702", "Mala Das")
        // Opens the screen and checks that a tapped link is overridden and loaded in the same
        // WebView. It then reports url as finished, checks that the progress bar is gone, and
        // returns the next started intent, or null.
        fun finished(intent: Intent, url: String): Intent? {
            val a = open(intent)
            val client = shadowOf(a.web()).webViewClient
            assertTrue(client.shouldOverrideUrlLoading(a.web(), "https://forms.example/next"))
            assertEquals("https://forms.example/next", shadowOf(a.web()).lastLoadedUrl)
            client.onPageFinished(a.web(), url)
            assertEquals(View.GONE, a.findViewById<View>(R.id.progressBar).visibility)
            return nextStarted()
        }
        // Registration and closure thank-you pages lead back to MapActivity. A prescription one
        // leads to CommonVoiceActivity with fromPrescription set.
        assertEquals(MapActivity::class.java.name, finished(registration, "https://dashboard.example/thankyou")!!.component!!.className)
        assertEquals(MapActivity::class.java.name, finished(closure, "https://forms.example/closure/thankyou")!!.component!!.className)
        val back = finished(prescription, "https://forms.example/PrescriptionAlertVoICE/thankyou")!!
        assertEquals(CommonVoiceActivity::class.java.name, back.component!!.className)
        assertTrue(back.getBooleanExtra("fromPrescription", false))
        // These are the same prescription extras, but the thank-you path lacks
        // PrescriptionAlertVoICE, and nothing starts. The route depends on the URL as well as the
        // extras.
        assertNull(finished(prescription, "https://forms.example/other/thankyou"))
        assertNull(finished(Intent().putExtra("needHelpForInitiator", true), "https://docs.example/thankyou"))
    }
}
