/*
 * Signs up through RegistrationActivity and checks the result on the fake server, in the stored
 * session and on screen. register fills the form, clicks Register, confirms that the latest dialog
 * is the Privacy Policy one by its title, agrees, and returns the screen, so every test starts
 * past the consent step. Each test then waits for what follows: the login screen on success, or a
 * toast and no next screen when the server refuses or fails.
 */
package com.elririo.voice.registration

import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.models.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Sign up on RegistrationActivity, agreeing to the privacy policy. */
class SignUpTest : AppTest() {

    private fun register(name: String, phone: String): RegistrationActivity {
        val screen = launch(RegistrationActivity::class.java).get()
        screen.findViewById<EditText>(R.id.nameEt).setText(name)
        screen.findViewById<EditText>(R.id.numberEt).setText(phone)
        screen.findViewById<Button>(R.id.registerBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Privacy Policy", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return screen
    }

    @Test
    fun signUpStoresUsernameAndOpensLogin() {
        register("Ravi Kumar", "9700000201")
        waitForStarted(LoginActivity::class.java)
        val account = server.user("9700000201")!!.json
        assertEquals("Ravi Kumar", account.get("userName").asString)
        // The session keeps the server's cognitoUserName as its username, not the name that was
        // typed.
        assertEquals(account.get("cognitoUserName").asString, SessionManager(app).username)
    }

    @Test
    fun serverErrorMessageIsShown() {
        // Registering the number directly through the API first makes the screen's own sign-up a
        // duplicate.
        ApiUtils.apiService.registrationV2(mapOf("userName" to "First", "phoneNumber" to "+919700000202")).execute()
        register("Second", "9700000202")
        assertEquals("An account with the given phone number already exists.", waitForToast())
        assertNull(nextStarted())
    }

    /** A gateway's error page in place of the reply shows the general message and gives the screen back. */
    @Test
    fun aGatewayErrorPageShowsTheGeneralMessage() {
        server.gatewayError("api/v2/session/signup")
        val screen = register("Third", "9700000203")
        assertEquals(screen.getString(R.string.on_failure_message), waitForToast())
        // A cleared FLAG_NOT_TOUCHABLE means the screen takes touches again after the failure.
        assertEquals(0, screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertNull(nextStarted())
    }
}
