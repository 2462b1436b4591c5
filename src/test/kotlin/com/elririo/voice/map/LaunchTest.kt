/*
 * Checks the launcher's routing. Without a login it starts registration and adds no process
 * lifecycle observer. Offline it shows the no-internet dialog. A signed-in user gets the home
 * screen with a greeting.
 */
package com.elririo.voice.map

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.registration.RegistrationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The launcher activity routes by connection and login. */
class LaunchTest : AppTest() {
    @Test
    fun loggedOutUserIsSentToRegistration() {
        // A snapshot of the process lifecycle observers, compared after the redirect to show the
        // screen registered none.
        val observers = processObservers
        launch(MapActivity::class.java)
        waitForStarted(RegistrationActivity::class.java)
        // The screen left unset does not wait for the app's return from background to set itself up.
        assertEquals(observers, processObservers)
    }

    @Test
    fun offlineShowsNoInternetDialog() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        launch(MapActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("No internet Connection", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
    }

    @Test
    fun loggedInUserSeesHomeScreen() {
        signIn("9811111111", "Asha Rao")
        val map = launch(MapActivity::class.java).get()
        // The greeting shows the user's first name once the profile has loaded.
        waitFor("greeting") { map.findViewById<TextView>(R.id.username).text.contains("Asha") }
    }
}
