/*
 * Checks the home screen's navigation drawer. A voice-registered user opens it with the hamburger
 * button, and each item must start its screen with the right extras. The home item must close it
 * again. A plain user sees the created list titled "Alerts" and no responded list, so the visible
 * items depend on the profile type.
 */
package com.elririo.voice.map

import android.content.Intent
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.about.AboutActivity
import com.elririo.voice.incident.IncidentActivity
import com.elririo.voice.incident.api
import com.elririo.voice.models.RegisterAsVolunteer
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The drawer of the home screen; its items by profile type. */
class DrawerTest : AppTest() {

    @Test
    fun drawerItemsOpenTheirScreens() {
        // Registration happens through the API before the screen opens, since the drawer's items
        // differ for a registered voice.
        api.registerAsVoiceV2(RegisterAsVolunteer().apply { email = "d@example.com"; transportMode = 1 },
            signIn("9630000001", "Meena Iyer")).execute()
        signIn("9630000001", "Meena Iyer")
        val map = launch(MapActivity::class.java).get()
        val nav = map.findViewById<NavigationView>(R.id.nav_view)
        // The header name is filled asynchronously, so the wait shows that the profile has loaded
        // before the menu is checked.
        waitFor("the drawer header") { nav.getHeaderView(0).findViewById<TextView>(R.id.nvhUserName).text == "Meena Iyer" }
        val drawer = map.findViewById<DrawerLayout>(R.id.settingDrawerLayout)
        map.findViewById<android.view.View>(R.id.hamburgerBtn).performClick()
        // settle waits out the drawer animation before its state is read.
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        // Each item must be visible before it is fired. The `!!` fails the test if the item
        // started nothing.
        fun pick(id: Int): Intent {
            assertTrue(nav.menu.findItem(id).isVisible)
            nav.menu.performIdentifierAction(id, 0)
            return nextStarted()!!
        }
        pick(R.id.createdIncidents).let {
            assertEquals(IncidentActivity::class.java.name, it.component!!.className)
            assertEquals("all", it.getStringExtra("include"))
        }
        assertEquals("accepted", pick(R.id.respondedIncidents).getStringExtra("include"))
        assertEquals(AboutActivity::class.java.name, pick(R.id.aboutUs).component!!.className)
        // The invite item starts a chooser whose EXTRA_INTENT holds the ACTION_SEND with the
        // invite text.
        val share = pick(R.id.inviteFriends).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Join me on this app: https://invite.helpdesk.example/app", share.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(pick(R.id.needHelp).getBooleanExtra("needHelpForInitiator", false))
        // Home starts nothing and only closes the drawer.
        nav.menu.performIdentifierAction(R.id.home, 0)
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun plainUserSeesAlertsAndNoRespondedList() {
        signIn("9630000002", "Meena Iyer")
        val nav = launch(MapActivity::class.java).get().findViewById<NavigationView>(R.id.nav_view)
        waitFor("the drawer header") { nav.getHeaderView(0).findViewById<TextView>(R.id.nvhUserName).text == "Meena Iyer" }
        // For a plain user the created-incidents item is relabelled "Alerts".
        assertEquals("Alerts", nav.menu.findItem(R.id.createdIncidents).title.toString())
        assertFalse(nav.menu.findItem(R.id.respondedIncidents).isVisible)
    }
}
