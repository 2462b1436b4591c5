/*
 * Checks LoginActivity's phone login. A registered number reaches OtpActivity with a session id,
 * cognito user name, full phone and user name. An unknown number gets the server's own message and
 * no new screen. A gateway error page gets the general failure message. logIn types the ten
 * digits, taps the button and returns the screen for later checks.
 */
package com.elririo.voice.registration

import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Log in with a phone number on LoginActivity. */
class LoginTest : AppTest() {

    private fun logIn(phone: String): LoginActivity {
        val screen = launch(LoginActivity::class.java).get()
        screen.findViewById<EditText>(R.id.numberEt).setText(phone)
        screen.findViewById<Button>(R.id.generateOtpBtn).performClick()
        return screen
    }

    @Test
    fun loginOpensOtpWithSessionAndUser() {
        // The account is registered with +91, while logIn types only ten digits.
        ApiUtils.apiService.registrationV2(mapOf("userName" to "Lata Iyer", "phoneNumber" to "+919700000301")).execute()
        logIn("9700000301")
        val otp = waitForStarted(OtpActivity::class.java)
        assertTrue(otp.getStringExtra("sessionId")!!.isNotEmpty())
        assertEquals(server.user("9700000301")!!.json.get("cognitoUserName").asString, otp.getStringExtra("cognitoUsername"))
        assertEquals("+919700000301", otp.getStringExtra("phoneNumber"))
        assertEquals("Lata Iyer", otp.getStringExtra("userName"))
    }

    @Test
    fun unknownUserSeesServerMessage() {
        logIn("9700000302")
        assertEquals("User does not exist.", waitForToast())
        assertNull(nextStarted())
    }

    /** A gateway's error page in place of the reply shows the general message and gives the screen back. */
    @Test
    fun aGatewayErrorPageShowsTheGeneralMessage() {
        server.gatewayError("login")
        val screen = logIn("9700000303")
        assertEquals(screen.getString(R.string.on_failure_message), waitForToast())
        // FLAG_NOT_TOUCHABLE is cleared, so the screen takes touches again after the failure.
        assertEquals(0, screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}
