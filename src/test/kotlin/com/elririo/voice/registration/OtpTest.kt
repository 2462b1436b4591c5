/*
 * Tests OtpActivity, which reads a code from six boxes. It verifies the code as a login when
 * LoginActivity's extras are present and as a sign-up when they are absent. signUp registers
 * through the API and keeps the cognito user name in SessionManager. loginCodeScreen calls
 * loginPost and passes its Session, challenge user name and user fields along as extras. After
 * type fills the boxes, each test only waits for the started screen, toast or stored prefs.
 */
package com.elririo.voice.registration

import android.content.Intent
import android.view.KeyEvent
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.map.MapActivity
import com.elririo.voice.models.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The six-box code screen, for a login (extras from LoginActivity) or a sign-up (none). */
class OtpTest : AppTest() {

    /** Signs up as RegistrationActivity does, keeping the cognito user name in the session. */
    private fun signUp(phone: String) {
        ApiUtils.apiService.registrationV2(mapOf("userName" to "Otp User", "phoneNumber" to "+91$phone")).execute()
        SessionManager(app).username = server.user(phone)!!.json.get("cognitoUserName").asString
    }

    /** Logs in and opens OtpActivity with the extras LoginActivity gives it. */
    private fun loginCodeScreen(phone: String, session: String? = null): OtpActivity {
        val login = ApiUtils.apiService.loginPost(mapOf("phoneNumber" to "+91$phone")).execute().body()!!
        // session lets a test hand over a session id the server never issued.
        val intent = Intent(app, OtpActivity::class.java).putExtra("sessionId", session ?: login.Session)
            .putExtra("cognitoUsername", login.ChallengeParameters.userName)
            .putExtra("phoneNumber", login.user.phoneNumber).putExtra("userName", login.user.userName)
        return launch(OtpActivity::class.java, intent).get()
    }

    /**
     * Puts one character per box by index, so code needs at least as many characters as ets has
     * boxes.
     */
    private fun OtpActivity.type(code: String) = ets.forEachIndexed { i, box -> box.setText(code.substring(i, i + 1)) }
    /**
     * Adds 1 to each digit mod 10, so every digit differs: "123909" becomes "234010".
     */
    private fun wrong(code: String) = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")

    @Test
    fun loginCodeSavesSessionAndOpensMap() {
        signUp("9700000401")
        loginCodeScreen("9700000401").type(server.lastCode("9700000401")!!)
        val map = waitForStarted(MapActivity::class.java)
        assertTrue(prefs.getBoolean("isLoggedIn", false))
        assertTrue(ApiUtils.apiService.getUserForSelf(prefs.getString("idToken", "")!!).execute().isSuccessful)
        // The deviceId saved in prefs is the one the server recorded for the user.
        assertEquals(prefs.getString("deviceId", null), server.user("9700000401")!!.deviceId)
        assertTrue(prefs.getString("staticData", "")!!.contains("Volunteer"))
        // MapActivity receives exactly the userData string that was stored.
        assertEquals(prefs.getString("userData", null), map.getStringExtra("userData"))
        assertTrue(map.getStringExtra("userData")!!.contains("+919700000401"))
    }

    @Test
    fun focusMovesForwardOnDigitAndBackOnDelete() {
        val boxes = launch(OtpActivity::class.java).get().ets
        boxes[0].setText("7")
        // A digit moves focus forward, and DEL on the empty second box moves it back to the first.
        assertTrue(boxes[1].isFocused)
        boxes[1].dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        assertTrue(boxes[0].isFocused)
    }

    @Test
    fun withoutLoginExtrasVerifiesSignUpCode() {
        signUp("9700000402")
        launch(OtpActivity::class.java).get().type(server.lastCode("9700000402")!!)
        // A correct sign-up code leads on to LoginActivity.
        waitForStarted(LoginActivity::class.java)
    }

    // "Incorrect": the boxes are cleared and the user is sent back (login, or registration for a sign-up code).
    @Test
    fun incorrectLoginCodeClearsBoxesAndReturnsToLogin() {
        signUp("9700000403")
        val otp = loginCodeScreen("9700000403")
        otp.type(wrong(server.lastCode("9700000403")!!))
        waitForStarted(LoginActivity::class.java)
        assertTrue(otp.ets.all { it.text.isEmpty() })
        assertEquals("Incorrect code, please try again.. Please login again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun incorrectSignUpCodeReturnsToRegistration() {
        signUp("9700000404")
        val otp = launch(OtpActivity::class.java).get()
        otp.type(wrong(server.lastCode("9700000404")!!))
        waitForStarted(RegistrationActivity::class.java)
        assertTrue(otp.ets.all { it.text.isEmpty() })
    }

    @Test
    fun invalidSessionReturnsToLogin() {
        signUp("9700000405")
        // The code is right but the session is unknown. Unlike an incorrect code, this keeps the
        // boxes filled and still returns to login.
        val otp = loginCodeScreen("9700000405", session = "expired-session")
        otp.type(server.lastCode("9700000405")!!)
        waitForStarted(LoginActivity::class.java)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid session"))
        assertTrue(otp.ets.all { it.text.isNotEmpty() })
    }

    /** A gateway's error page in place of a reply shows the general message at each step. */
    @Test
    fun gatewayErrorsShowTheGeneralMessage() {
        signUp("9700000406")
        // Each step gets its own gateway error, and ShadowToast.reset clears toasts between steps
        // so each message is checked alone.
        server.gatewayError("verifyUser")
        val signUpCode = launch(OtpActivity::class.java).get()
        signUpCode.type(server.lastCode("9700000406")!!)
        waitForStarted(RegistrationActivity::class.java)
        val failed = signUpCode.getString(R.string.on_failure_message)
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        server.gatewayError("api/session/verifyLoginOtp")
        loginCodeScreen("9700000406").type(server.lastCode("9700000406")!!)
        waitForStarted(LoginActivity::class.java)
        assertEquals(failed, waitForToast())
        ShadowToast.reset()
        // Logged in, but the user's own record does not come: the user is told and stays.
        server.gatewayError("api/user/self")
        loginCodeScreen("9700000406").type(server.lastCode("9700000406")!!)
        assertEquals(failed, waitForToast())
        // No MapActivity is started.
        assertNull(nextStarted())
    }
}
