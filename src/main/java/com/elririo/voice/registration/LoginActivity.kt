/*
 * Shows a three-page intro pager with indicator dots, takes a ten-digit phone number, posts it
 * with a "+91" prefix to the login endpoint and, on success, opens OtpActivity with the session
 * and user details from the reply. The login click validates first, then shows the progress bar
 * and blocks touches with FLAG_NOT_TOUCHABLE. Each callback path (success, error reply, network
 * failure) hides the progress bar and clears that flag again, so the screen becomes usable after
 * every attempt. The register link opens RegistrationActivity, and the back button is swallowed.
 */
package com.elririo.voice.registration

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.models.LoginResult

import org.json.JSONObject

import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    private var progressBar: ProgressBar? = null
    var phoneNumberEt: EditText? = null
    var loginBtn: Button? = null
    var registerLink: TextView? = null

    var appContentViewPager: ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        appContentViewPager = findViewById(R.id.viewpager)
        val layoutDots:LinearLayout = findViewById<LinearLayout>(R.id.layoutDots)
        // The pager gets three pages here, and the dot count passed to addBottomDots below is the
        // literal 3, so both must change together.
        val contentString = arrayListOf<String>(getString(R.string.contentString1),getString(R.string.contentString2),getString(R.string.contentString3))
        appContentViewPager?.setAdapter(AppContentAdapter(this,contentString))

        addBottomDots(layoutDots, 3, 0)

        // Resizes the window when the keyboard opens, so the phone field and button stay visible
        // above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        progressBar = findViewById(R.id.progressBar)
        phoneNumberEt = findViewById(R.id.numberEt)
        loginBtn = findViewById(R.id.generateOtpBtn)
        loginBtn?.setOnClickListener( object : View.OnClickListener{
            override fun onClick(v: View?) {
                val phoneNumber:String = phoneNumberEt?.text.toString().trim()
                // The blank check uses the trimmed text, so a field of only spaces counts as
                // empty.
                if(phoneNumber.isBlank()){
                    progressBar?.setVisibility(View.GONE)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Toast.makeText(
                        this@LoginActivity,
                        "Phone Number empty",
                        Toast.LENGTH_LONG
                    ).show()
                } else if(!isValidPhone(phoneNumberEt?.text.toString())){
                    Toast.makeText(
                        this@LoginActivity,
                        "Please enter a valid phone number",
                        Toast.LENGTH_LONG
                    ).show()
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
                else {  // Format phone number
                    // Touches stay blocked until a Retrofit callback clears the flag, so repeated
                    // taps cannot send duplicate login requests while one is in flight.
                    progressBar?.setVisibility(View.VISIBLE)
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )

                    // Validation has already required exactly ten digits in the raw text, so
                    // 9876543210 becomes +919876543210.
                    val userName = "+91" + phoneNumberEt?.text
                    val body = HashMap<String, String>()
                    body["phoneNumber"] = userName
                    // enqueue sends the request asynchronously; on Android, Retrofit runs these
                    // callbacks on the main thread, so they can touch views and window flags
                    // directly.
                    ApiUtils.apiService.loginPost(body).enqueue(object : Callback<LoginResult> {
                        override fun onResponse(
                            call: Call<LoginResult>,
                            response: Response<LoginResult>
                        ) {
                            // For a non-2xx reply, body() is null, so the parsed result is read
                            // only inside the success branch.
                            val result = response.body()
                            if (response.isSuccessful) {
                                // A 2xx reply counts as a login only when its errorMessage is
                                // exactly empty; a null body or any non-empty message goes to the
                                // else branch and is shown as a toast.
                                if (result != null && result!!.errorMessage == "") {
                                    progressBar?.setVisibility(View.GONE)
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                    // The session and the Cognito username from the challenge
                                    // parameters are passed on so OtpActivity can answer the OTP
                                    // challenge for this login.
                                    val sessionId = result.Session
                                    val intent = Intent(this@LoginActivity,OtpActivity::class.java)
                                    intent.putExtra("sessionId",sessionId)
                                    intent.putExtra("cognitoUsername", result.ChallengeParameters.userName)
                                    intent.putExtra(
                                        "phoneNumber",
                                        result.user.phoneNumber
                                    )
                                    intent.putExtra(
                                        "userName",
                                        result.user.userName
                                    )
                                    startActivity(intent)
                                } else {
                                    progressBar?.setVisibility(View.GONE)

                                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                    Log.d("error", "" + result?.errorMessage)
                                    Toast.makeText(
                                        this@LoginActivity,
                                        result?.errorMessage,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } else{
                                // A non-2xx reply is expected to carry a JSON error body with an
                                // "errorMessage" field. Any other body (empty, a gateway's error
                                // page) shows the general failure message.
                                var errorMessage = getString(R.string.on_failure_message)
                                try {
                                    // If errorBody() is null, the !! throws here; the catch below
                                    // handles it and the general failure message stays.
                                    val responseBody = response.errorBody()!!.string()
                                    val jsonObject = JSONObject(responseBody)
                                    // getString throws JSONException when the body is not JSON or
                                    // lacks "errorMessage", which also keeps the fallback text.
                                    errorMessage = jsonObject.getString("errorMessage")
                                } catch (e: Exception) {
                                    Log.d("exception", e.toString())
                                }
                                Toast.makeText(
                                    this@LoginActivity,
                                    errorMessage,
                                    Toast.LENGTH_LONG
                                ).show()
                                progressBar?.setVisibility(View.GONE)
                                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            }
                        }

                        // Reached when no HTTP reply was received or the reply could not be
                        // converted, so there is no server message to show.
                        override fun onFailure(call: Call<LoginResult>, t: Throwable) {
                            Log.e("error:", t.toString())
                            Toast.makeText(
                                this@LoginActivity,
                                getString(R.string.on_failure_message),
                                Toast.LENGTH_LONG
                            ).show()
                            progressBar?.setVisibility(View.GONE)

                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        }
                    })
                }
            }
        })
        registerLink = findViewById(R.id.registerNow)
        registerLink?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@LoginActivity,RegistrationActivity::class.java)
                startActivity(intent)
            }
        })
    }
    /**
     * The whole string must be exactly ten ASCII digits: 9876543210 matches, while +919876543210,
     * 98765 or a number with surrounding spaces do not, because the caller passes the untrimmed
     * field text.
     */
    fun isValidPhone(phoneNumber: String): Boolean {
        return Pattern.compile("^[0-9]{10}\$").matcher(phoneNumber).matches()
    }
    /**
     * Adds one 15 by 15 pixel ImageView with 10 pixel margins per page, appended after any views
     * already in the layout, and every dot uses the selected indicator drawable.
     */
    fun addBottomDots(layoutDots:LinearLayout, size:Int, current:Int) {
        for (i in 1..size){
            val image= ImageView(this)
            val layoutParams = LinearLayout.LayoutParams(15,15)
            layoutParams.setMargins(10,10,10,10)
            image.layoutParams = layoutParams
            val resource = R.drawable.tab_indicator_selected
            image.setImageResource(resource)
            layoutDots.addView(image)
        }
    }

    /**
     * Returning without calling super means the back button neither finishes this activity nor
     * leaves the login screen.
     */
    override fun onBackPressed() {
        return
    }
}
