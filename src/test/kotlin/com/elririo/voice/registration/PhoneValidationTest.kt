/*
 * Drives the sign-up and login screens with bad input and checks that each is turned away on the
 * screen itself. register and logIn fill the form, click the button, assert that nothing went
 * further (no privacy dialog, no next activity) and return the latest toast's text for comparison.
 * The sign-up tests also check that the server holds no user for that number.
 */
package com.elririo.voice.registration

import android.widget.Button
import android.widget.EditText
import com.elririo.voice.AppTest
import com.elririo.voice.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The phone checks of sign-up and login: each branch shows its toast and sends nothing. */
class PhoneValidationTest : AppTest() {
    private fun register(name: String, phone: String): String {
        val screen = launch(RegistrationActivity::class.java).get()
        screen.findViewById<EditText>(R.id.nameEt).setText(name)
        screen.findViewById<EditText>(R.id.numberEt).setText(phone)
        screen.findViewById<Button>(R.id.registerBtn).performClick()
        assertNull(ShadowDialog.getLatestDialog())
        return ShadowToast.getTextOfLatestToast().toString()
    }

    private fun logIn(phone: String): String {
        val screen = launch(LoginActivity::class.java).get()
        screen.findViewById<EditText>(R.id.numberEt).setText(phone)
        screen.findViewById<Button>(R.id.generateOtpBtn).performClick()
        // A null here shows that the click opened no next screen.
        assertNull(nextStarted())
        return ShadowToast.getTextOfLatestToast().toString()
    }

    @Test
    fun signUpNeedsNameAndPhone() {
        // A name of only spaces counts as empty.
        assertEquals("User Name or Phone Number empty", register("  ", "9700000501"))
        assertNull(server.user("9700000501"))
    }

    @Test
    fun signUpNeedsTenDigits() {
        assertEquals("Please enter a valid phone number", register("Mani", "970000050"))
        assertNull(server.user("970000050"))
    }

    @Test
    fun loginNeedsPhone() = assertEquals("Phone Number empty", logIn(" "))

    /**
     * The country-code form, thirteen characters long, gets the same refusal as the nine-digit
     * number above.
     */
    @Test
    fun loginNeedsTenDigits() = assertEquals("Please enter a valid phone number", logIn("+919700000503"))
}
