/*
 * Checks that a 401 triggers a session refresh. The home screen is opened first and given time to
 * finish its own calls. The test server then expires every idToken, and the incident list is
 * opened. The list call's 401 should store a new idToken and retry, so the empty list appears. The
 * new token must also work on a direct API call.
 */
package com.elririo.voice.interfaces

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.incident.IncidentActivity
import com.elririo.voice.map.MapActivity
import org.junit.Assert.assertTrue
import org.junit.Test

/** A call answered 401 makes TokenAuthenticator refresh the session and store the new idToken. */
class SessionRefreshTest : AppTest() {

    @Test
    fun expiredIdTokenIsRefreshed() {
        val old = signIn("9700002101", "Refresh User")
        val map = launch(MapActivity::class.java).get()
        waitFor("greeting") { map.findViewById<TextView>(R.id.username).text.contains("Refresh") }
        // A 1.5-second wall-clock pause lets the home screen's startup calls finish. Without it
        // they could meet the expiry and race the list call's refresh.
        val settled = System.currentTimeMillis() + 1500
        waitFor("the home screen's own calls") { System.currentTimeMillis() > settled }
        server.expireIdTokens()
        val list = launch(IncidentActivity::class.java, Intent(app, IncidentActivity::class.java).putExtra("include", "all")).get()
        // Falling back to old means both a missing and an unchanged token keep the wait going.
        waitFor("a new idToken") { prefs.getString("idToken", old) != old }
        // The call that got the 401 is retried with the new token: the (empty) list comes.
        waitFor("the list") { list.noIncidents!!.visibility == View.VISIBLE }
        // The refreshed token must be accepted by the server on its own.
        assertTrue(ApiUtils.apiService.getUserForSelf(prefs.getString("idToken", "")!!).execute().isSuccessful)
    }
}
