/*
 * Launches DeleteProfileImageActivity with no extras and checks that it finishes at once with
 * RESULT_OK and a true remove_image extra.
 */
package com.elririo.voice.profile

import android.app.Activity
import com.elririo.voice.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** DeleteProfileImageActivity answers RESULT_OK with remove_image and closes. */
class DeleteProfileImageTest : AppTest() {
    @Test
    fun returnsRemoveImage() {
        val a = launch(DeleteProfileImageActivity::class.java).get()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("remove_image", false))
    }
}
