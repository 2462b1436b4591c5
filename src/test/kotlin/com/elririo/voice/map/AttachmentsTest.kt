/*
 * Checks that the attachments screen opens with its title and a visible progress spinner.
 */
package com.elririo.voice.map

import android.view.View
import android.widget.TextView
import com.elririo.voice.AppTest
import com.elririo.voice.R
import org.junit.Assert.assertEquals
import org.junit.Test

/** The attachments screen opens with its title and spinner. */
class AttachmentsTest : AppTest() {
    @Test
    fun opensWithTitleAndSpinner() {
        signIn("9300000501", "Uma Iyer")
        val a = launch(AttachmentsActivity::class.java).get()
        assertEquals("Attachments", a.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        // The spinner is asserted right after launch, before any reply could hide it.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.progressBar).visibility)
    }
}
