/*
 * Checks muting from the home screen. snooze opens the popup menu and clicks a choice by title, as
 * a user would. The server's stored mutedUntil must then cover the chosen hours, and the snooze
 * and inactive buttons swap. The inactive button unmutes, resetting mutedUntil to 0 and restoring
 * the snooze button.
 */
package com.elririo.voice.map

import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import com.elririo.voice.AppTest
import com.elririo.voice.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Muting notifications from the home screen. */
class MuteTest : AppTest() {

    private fun home(phone: String): MapActivity {
        signIn(phone, "Mute Tester")
        val map = launch(MapActivity::class.java).get()
        waitFor("the home screen") { map.findViewById<TextView>(R.id.username).text.isNotEmpty() }
        return map
    }

    /**
     * A depth-first search that returns the first ListView in the tree, or null if none exists.
     */
    private fun ViewGroup.list(): ListView? = this as? ListView
        ?: (0 until childCount).firstNotNullOfOrNull { (getChildAt(it) as? ViewGroup)?.list() }

    /** Opens the snooze menu and picks [title], as the user does. */
    private fun snooze(map: MapActivity, title: String) {
        map.findViewById<View>(R.id.snoozeNotificationBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The popup menu is its own window, so all windows are searched starting from the newest.
        // firstNotNullOf fails the test if no list is found.
        val list = WindowManagerGlobal.getInstance().windowViews.reversed().firstNotNullOf { (it as? ViewGroup)?.list() }
        // The choice is found by its MenuItem title; first fails the test if no such title exists.
        shadowOf(list).performItemClick((0 until list.count).first { (list.adapter.getItem(it) as MenuItem).title == title })
    }

    @Test
    fun snoozeMutesAndInactiveButtonUnmutes() {
        val map = home("9620000001")
        val snoozeBtn = map.findViewById<View>(R.id.snoozeNotificationBtn)
        val inactiveBtn = map.findViewById<View>(R.id.inactiveNotificationBtn)
        snooze(map, "8 hours")
        waitFor("muted") { inactiveBtn.visibility == View.VISIBLE }
        assertEquals(View.GONE, snoozeBtn.visibility)
        assertEquals("Your notifications have been muted", waitForToast())
        assertTrue(server.user("9620000001")!!.mutedUntil > System.currentTimeMillis())
        inactiveBtn.performClick()
        waitFor("unmuted") { snoozeBtn.visibility == View.VISIBLE }
        assertEquals(View.GONE, inactiveBtn.visibility)
        // Unmuting stores 0 on the server, not a past time.
        assertEquals(0L, server.user("9620000001")!!.mutedUntil)
    }

    @Test
    fun snoozeChoicesSendTheirHours() {
        val map = home("9620000002")
        for ((title, hours) in listOf("4 hours" to 4, "8 hours" to 8, "1 Day" to 24)) {
            // The lower bound is taken before the click and the upper bound after it, so
            // mutedUntil must lie within hours from the click. For "4 hours" that is 14,400,000
            // ms.
            val from = System.currentTimeMillis() + hours * 3_600_000L
            snooze(map, title)
            // The same screen is reused, so each choice overwrites the previous mute: after 4
            // hours, picking 8 hours must move mutedUntil later.
            waitFor(title) { server.user("9620000002")!!.mutedUntil >= from }
            assertTrue(title, server.user("9620000002")!!.mutedUntil <= System.currentTimeMillis() + hours * 3_600_000L)
        }
    }
}
