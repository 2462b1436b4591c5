/*
 * Shows a registration screen that collects a user name and a ten-digit phone number, posts them
 * to the registration service and then sends the user on to LoginActivity. onCreate wires
 * everything together. It shrinks an intro pager on smaller displays, fills the pager with three
 * content strings and a row of indicator dots, and installs the click listeners. A register click
 * passes a blank check and a format check, then shows a privacy dialog, and only the dialog's
 * positive button sends the request. While the request is pending, a progress bar is shown and
 * window touches are blocked, and every response or failure path hides the bar and lifts the
 * block.
 */
package com.elririo.voice.registration

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.elririo.voice.R
import com.elririo.voice.interfaces.AlertVoiceApiService
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.models.SessionManager
import com.elririo.voice.models.SignupResult

import java.util.regex.Pattern

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegistrationActivity : AppCompatActivity() {
    var registerBtn: Button? = null
    var loginLink: TextView? = null
    var phoneNumberEt: EditText? = null
    var userNameEt: EditText? = null
    var progressBar: ProgressBar? = null
    /**
     * These views and helpers are looked up or created in onCreate and stay null until then. The
     * click handlers below dereference apiService and session with !!, which relies on onCreate
     * having assigned them first.
     */
    var apiService: AlertVoiceApiService? = null
    var session: SessionManager? = null
    var appContentViewPager: ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y
        appContentViewPager = findViewById(R.id.viewpager)
        // The compact layout applies only when both dimensions are within the limits. A 1080 by
        // 1920 display keeps the default layout because its height exceeds 1776, while a 720 by
        // 1280 display gets the shrunken pager.
        if (width <= 1080 && height <= 1776) {
            if (appContentViewPager != null) {
                val layoutParams = appContentViewPager!!.layoutParams
                layoutParams?.height = 120
            }
            // A new RelativeLayout.LayoutParams carries no alignment rules, so any positioning
            // rules set for appInfoLl in the layout file are dropped. The view is left
            // wrap-content sized with zero margins.
            val layout = findViewById<View>(R.id.appInfoLl) as RelativeLayout
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 0, 0, 0)
            layout.layoutParams = params
        }
        val layoutDots = findViewById<View>(R.id.layoutDots) as LinearLayout
        // Three pages are supplied here, matching the count of three passed to addBottomDots
        // below. Changing one without the other leaves the dots and pages out of step.
        val contents = arrayListOf(
            getString(R.string.contentString1),
            getString(R.string.contentString2),
            getString(R.string.contentString3)
        )
        if (appContentViewPager != null) {
            appContentViewPager!!.adapter = AppContentAdapter(this, contents)
        }
        //Total number of screens
        addBottomDots(layoutDots, 3, 0)
        session = SessionManager(applicationContext)
        phoneNumberEt = findViewById<EditText>(R.id.numberEt)
        userNameEt = findViewById<EditText>(R.id.nameEt)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        loginLink = findViewById<TextView>(R.id.loginNow)
        if (loginLink != null) {
            loginLink!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Opens the login screen without finishing this one, so this screen stays on
                    // the back stack.
                    val intent = Intent(this@RegistrationActivity, LoginActivity::class.java)
                    startActivity(intent)
                }
            })
        }
        registerBtn = findViewById(R.id.registerBtn)
        apiService = ApiUtils.apiService
        if (registerBtn != null) {
            registerBtn!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The raw, untrimmed field text is prefixed here. Because isValidPhone only
                    // accepts exactly ten digits, the value sent is always "+91" followed by those
                    // ten digits.
                    val phoneNumber = "+91" + phoneNumberEt?.text.toString()
                    val userName = userNameEt?.text.toString().trim()
                    // The blank check trims the text but the format check does not. So "
                    // 9876543210" passes here and is then rejected by isValidPhone with the
                    // invalid-number message.
                    if (userName.isNotBlank() && phoneNumberEt?.text.toString().trim().isNotBlank()) {
                        if (isValidPhone(phoneNumberEt?.text.toString())) {
                            // Ask the user to agree to the privacy policy
                            val builder = AlertDialog.Builder(this@RegistrationActivity)
                            builder.setTitle("Privacy Policy")
                            builder.setMessage(getString(R.string.privacy_policy_agree))
                            builder.setPositiveButton("Register",
                                    DialogInterface.OnClickListener { dialog, id ->
                                        progressBar?.visibility = View.VISIBLE
                                        // FLAG_NOT_TOUCHABLE stops the window from taking touches,
                                        // so the user cannot tap register again while the call is
                                        // pending. Each branch of the callback clears it.
                                        window.setFlags(
                                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                        )
                                        // enqueue runs the call asynchronously. On Android,
                                        // Retrofit delivers the callback on the main thread, which
                                        // is what lets these callbacks update views directly.
                                        apiService!!.registrationV2(
                                                hashMapOf("userName" to userNameEt?.text.toString(), "phoneNumber" to phoneNumber)
                                        ).enqueue(object : Callback<SignupResult> {
                                            override fun onResponse(call: Call<SignupResult>, response: Response<SignupResult>) {
                                                Log.d("res", "post submitted to API." + response.toString())
                                                val result = response.body()
                                                // isSuccessful covers only 2xx codes. A 2xx reply
                                                // can still report a failure through errorMessage,
                                                // which is checked next.
                                                if (response.isSuccessful) {
                                                    progressBar?.visibility = View.GONE
                                                    // Success requires errorMessage to equal the empty
                                                    // string. A missing body or a null errorMessage
                                                    // makes this check false, so those cases take the
                                                    // error branch.
                                                    if (result?.errorMessage.equals("")) {
                                                        Log.d("res", "post submitted to API-" + result?.cognitoUserName)
                                                        // The returned cognitoUserName is stored in the
                                                        // session before the login screen opens, so that
                                                        // screen can read it back.
                                                        session!!.username = result?.cognitoUserName
                                                        progressBar?.visibility = View.GONE
                                                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                                        Toast.makeText(this@RegistrationActivity, getString(R.string.register_success), Toast.LENGTH_LONG).show()
                                                        val intent = Intent(this@RegistrationActivity,LoginActivity::class.java)
                                                        startActivity(intent)
                                                    } else {
                                                        progressBar?.visibility = View.GONE
                                                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                                        Log.d("error", "" + result?.errorMessage)
                                                        Toast.makeText(this@RegistrationActivity, result?.errorMessage,
                                                                Toast.LENGTH_LONG).show()
                                                    }
                                                } else {
                                                    // A non-2xx response is expected to carry a JSON
                                                    // error body with a "message" field, which is shown
                                                    // to the user. Any other body (a gateway's error
                                                    // page, say) shows the general failure message.
                                                    var message = getString(R.string.on_failure_message)
                                                    // errorBody()!! throws if there is no error body,
                                                    // and getString throws if the JSON has no "message"
                                                    // key. Both are caught, so message keeps the general
                                                    // text assigned above unless parsing fully succeeds.
                                                    try {
                                                        val jObjError = JSONObject(response.errorBody()!!.string())
                                                        Log.d("error: ", jObjError.toString())
                                                        message = jObjError.getString("message")
                                                    } catch (e: Exception) {
                                                        Log.d("exception", e.toString())
                                                    }
                                                    progressBar?.visibility = View.GONE
                                                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                                    Toast.makeText(this@RegistrationActivity, message,
                                                            Toast.LENGTH_LONG).show()
                                                }
                                            }

                                            // Reached when no HTTP response was obtained or the
                                            // response could not be handled, such as on a network
                                            // error. In that case the general failure message is
                                            // shown.
                                            override fun onFailure(call: Call<SignupResult>, t: Throwable) {
                                                Log.e("error:", t.toString())
                                                Toast.makeText(this@RegistrationActivity, getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
                                                progressBar?.visibility = View.GONE
                                                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                            }
                                        })
                                    })
                            // Cancel only closes the dialog, since no request has been made at
                            // this point.
                            builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, id ->
                                dialog.dismiss()
                                progressBar?.visibility = View.GONE
                            })
                            val dialog = builder.create()
                            dialog.show()
                        } else {
                            Toast.makeText(this@RegistrationActivity, "Please enter a valid phone number", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Resets the progress bar and the touch flag, whatever state they were in,
                        // before showing the empty-field message.
                        progressBar?.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        Toast.makeText(this@RegistrationActivity, "User Name or Phone Number empty", Toast.LENGTH_LONG).show()
                    }
                }
            })
        }
    }

    /**
     * Matches only strings of exactly ten ASCII digits. "9876543210" passes, while "98765 43210",
     * "+919876543210" or a nine-digit string fail, because matches() tests the whole input.
     */
    fun isValidPhone(phoneNumber: String): Boolean {
        val expression = "^[0-9]{10}\$"
        val inputStr: CharSequence = phoneNumber
        val pattern = Pattern.compile(expression)
        val matcher = pattern.matcher(inputStr)
        return matcher.matches()
    }

    fun addBottomDots(layoutDots: LinearLayout, size: Int, current: Int) {
        // The range 1..size is inclusive, giving exactly size dots: size 3 adds three views and 0
        // adds none. Views are appended without removing existing children, so each call adds to
        // whatever row is already there.
        for (i in 1..size) {
            val dots = ImageView(this) // Create a new ImageView for each iteration
            // Sizes and margins are in pixels. Each dot is 15 by 15 with a margin of 10 on every
            // side, so it takes up 35 pixels along the row.
            val layoutParams = LinearLayout.LayoutParams(
                    15, 15
            )
            layoutParams.setMargins(10, 10, 10, 10)
            dots.layoutParams = layoutParams
            // Every dot gets the same selected drawable.
            dots.setImageResource(R.drawable.tab_indicator_selected)
            layoutDots.addView(dots)
        }
    }

    /**
     * The body is empty and super is not called, so the back button does nothing on this screen.
     */
    override fun onBackPressed() {
    }
}
