/*
 * Signs a user in, opens the about screen and checks its version text and privacy link.
 */
package com.elririo.voice.about

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.map.NeedHelp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The about screen — version, logo, privacy policy page. */
class AboutTest : AppTest() {
    @Test
    fun showsVersionLogoAndOpensPrivacyPolicy() {
        signIn("9300000601", "Lata Joshi")
        val a = launch(AboutActivity::class.java).get()
        assertEquals("v2.0", a.findViewById<TextView>(R.id.version).text.toString())
        // The logo appears some time after the screen opens, so the test polls until the image has
        // a drawable.
        waitFor("the logo") { a.findViewById<ImageView>(R.id.aboutUsImg).drawable != null }
        a.findViewById<View>(R.id.privacyPolicy).performClick()
        // The tap must start NeedHelp with the fromPrivacy extra set to true.
        assertTrue(waitForStarted(NeedHelp::class.java).getBooleanExtra("fromPrivacy", false))
    }
}
