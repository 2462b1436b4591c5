/*
 * Collects a six-digit one-time code from six single-character boxes. When the sixth box changes
 * and all six hold text, it submits the code either as the answer to a login challenge or as
 * confirmation of a registration. onCreate reads the launching intent's extras and the session,
 * creates a device id and wires up the boxes. The watcher on the sixth box then picks
 * verifyLoginOtp when phone number, session id and username are all set, and verifyRegistrationOtp
 * otherwise. A successful login stores tokens and the user in the default shared preferences, then
 * getUserStaticData chains two more requests before opening the map screen.
 */
package com.elririo.voice.registration

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.elririo.voice.R
import com.elririo.voice.interfaces.AlertVoiceApiService
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.map.MapActivity
import com.elririo.voice.models.ChallengeResponses
import com.elririo.voice.models.LoginRequest
import com.elririo.voice.models.RegistrationOtpResult
import com.elririo.voice.models.SessionManager
import com.elririo.voice.models.SignupResult
import com.elririo.voice.models.StaticData
import com.elririo.voice.models.User
import com.elririo.voice.models.VerifyLoginOTPResult
import com.elririo.voice.util.GenericTextWatcher
import com.elririo.voice.util.PinOnKeyListener
import com.elririo.voice.util.Util
import com.google.gson.Gson

import java.util.UUID

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OtpActivity : AppCompatActivity() {

    private var editText1: EditText? = null
    private var editText2: EditText? = null
    private var editText3: EditText? = null
    private var editText4: EditText? = null
    private var editText5: EditText? = null
    private var editText6: EditText? = null
    /**
     * sessionId and phoneNumber are set only from the intent extras in onCreate, so both stay null
     * unless all four extras were present.
     */
    var sessionId: String? = null
    var phoneNumber: String? = null
    var username: String? = null
    var displayName: String? = null
    /**
     * Set only on a successful login answer and read with !! in getUserStaticData, so that method
     * must run after verifyLoginOtp has stored a token.
     */
    var idToken: String? = null
    var signupResult: SignupResult? = null
    var verifyLoginOTPResult: VerifyLoginOTPResult? = null
    var prefs: SharedPreferences? = null
    /**
     * Replaced with a fresh random value on every onCreate, so a recreated activity stores and
     * sends a different id.
     */
    private var deviceId = ""

    val gson = Gson()
    var apiService: AlertVoiceApiService? = null
    private var loginText: TextView? = null
    private var progressBar: ProgressBar? = null
    var session: SessionManager? = null
    var appContentViewPager: ViewPager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        apiService = ApiUtils.apiService
        session = SessionManager(applicationContext)
        appContentViewPager = findViewById(R.id.viewpager)
        val dotsLayout = findViewById<LinearLayout>(R.id.layoutDots)

        // The pager shows these three strings, and the dot row below is sized from the same list,
        // so the dot count always matches the pages.
        val contents = arrayListOf(getString(R.string.contentString1), getString(R.string.contentString2), getString(R.string.contentString3))

        appContentViewPager?.adapter = com.elririo.voice.registration.AppContentAdapter(this, contents)
        addBottomDots(dotsLayout, contents.size, 0)

        // All four extras must be present. If any one is missing, none are read, sessionId and
        // phoneNumber stay null, and a complete code takes the registration path.
        if (intent.hasExtra("phoneNumber") && intent.hasExtra("sessionId") && intent.hasExtra("cognitoUsername") && intent.hasExtra("userName"))
        {
            sessionId = intent.getStringExtra("sessionId")
            phoneNumber = intent.getStringExtra("phoneNumber")
            username = intent.getStringExtra("cognitoUsername")
            displayName = intent.getStringExtra("userName")


        }
        loginText = findViewById(R.id.loginText)
        // A null, empty or whitespace-only display name gives the bare greeting; otherwise the
        // trimmed name is inserted, so "  Ana " shows "Hey Ana,".
        if (displayName.isNullOrBlank())
            loginText?.text = "Hey,"
        else
            loginText?.text = "Hey ${displayName?.trim()},"

        // A username held by the session takes precedence over the one from the extras, and the
        // result is what both verify calls send.
        if(session?.username.toString().isNotBlank())
            username = session?.username.toString()



        // Saved under "deviceId" in the default preferences and also sent as the deviceId of the
        // login request.
        deviceId = UUID.randomUUID().toString()
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        prefs?.edit()?.putString("deviceId", deviceId)?.apply()
        progressBar = findViewById(R.id.progressBar)
        this.editText1 = findViewById<View>(R.id.pin_first_edittext) as EditText
        this.editText2 = findViewById<View>(R.id.pin_second_edittext) as EditText
        this.editText3 = findViewById<View>(R.id.pin_third_edittext) as EditText
        this.editText4 = findViewById<View>(R.id.pin_forth_edittext) as EditText
        this.editText5 = findViewById<View>(R.id.pin_fifth_edittext) as EditText
        this.editText6 = findViewById<View>(R.id.pin_sixth_edittext) as EditText


        // ets stays an empty array until this line runs. The response callbacks iterate it to
        // clear the boxes, so it must be filled before any code can be submitted.
        ets = arrayOf(editText1 as EditText, editText2 as EditText, editText3 as EditText, editText4 as EditText, editText5 as EditText, editText6 as EditText)

        this.otpWatcher()

    }

    /**
     * Every box gets a GenericTextWatcher and a PinOnKeyListener, and the sixth box also gets the
     * watcher that submits the code.
     */
    private fun otpWatcher() {
            // Box 1's background is captured before any listener is attached and handed to every
            // watcher; the !! throws if box 1 has no background.
            val defaultBackground = editText1?.background
            // Arguments run next box, previous box, this box. Box 1 passes itself as the previous
            // box, and box 6 passes itself as the next box.
            editText1?.addTextChangedListener(GenericTextWatcher(editText2 as EditText, editText1 as EditText, editText1 as EditText, defaultBackground!!, applicationContext))
            editText2?.addTextChangedListener(GenericTextWatcher(editText3 as EditText, editText1 as EditText, editText2 as EditText, defaultBackground!!, applicationContext))
            editText3?.addTextChangedListener(GenericTextWatcher(editText4 as EditText, editText2 as EditText, editText3 as EditText, defaultBackground!!, applicationContext))
            editText4?.addTextChangedListener(GenericTextWatcher(editText5 as EditText, editText3 as EditText, editText4 as EditText, defaultBackground!!, applicationContext))
            editText5?.addTextChangedListener(GenericTextWatcher(editText6 as EditText, editText4 as EditText, editText5 as EditText, defaultBackground!!, applicationContext))
            editText6?.addTextChangedListener(GenericTextWatcher(editText6 as EditText, editText5 as EditText, editText6 as EditText, defaultBackground!!, applicationContext))

        // Registered on box 6 after its GenericTextWatcher, so this submit check runs after that
        // watcher on each change.
        editText6?.addTextChangedListener(object : TextWatcher {


                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // This fires on every change to box 6, deletions included. The all-filled
                    // check stops a submit while any box is still blank.
                    if (this@OtpActivity.isAllEdittextFilled) {
                        // logic to proceed if all EditText filled
                        Util.hideKeyboard(this@OtpActivity, applicationContext)
                        // Example: opened with all four extras, all three values are non-null and
                        // the login path runs. Opened without them, sessionId is null, so
                        // registration runs even if the session supplied a username.
                        if(phoneNumber != null && sessionId != null && username != null)
                            verifyLoginOtp()
                        else
                            verifyRegistrationOtp()

                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                }
            })

            // Each box's key listener is paired with the box before it; box 1 is paired with
            // itself because nothing precedes it.
            editText1?.setOnKeyListener(PinOnKeyListener(editText1 as EditText,editText1 as EditText))
            editText2?.setOnKeyListener(PinOnKeyListener(editText2 as EditText,editText1 as EditText))
            editText3?.setOnKeyListener(PinOnKeyListener(editText3 as EditText,editText2 as EditText))
            editText4?.setOnKeyListener(PinOnKeyListener(editText4 as EditText,editText3 as EditText))
            editText5?.setOnKeyListener(PinOnKeyListener(editText5 as EditText,editText4 as EditText))
            editText6?.setOnKeyListener(PinOnKeyListener(editText6 as EditText,editText5 as EditText))

    }

    /**
     * A box holding only whitespace counts as empty. The getter builds its own local array and
     * does not read the ets field.
     */
    val isAllEdittextFilled: Boolean
        get() {
            // Array of EditText Element
            val ets = arrayOf(editText1 as EditText, editText2 as EditText, editText3 as EditText, editText4 as EditText, editText5 as EditText, editText6 as EditText)

            for (et in ets) {
                if (et.text.toString().isBlank()) {
                    return false
                }
            }
            return true
        }

    fun verifyRegistrationOtp() {
        progressBar?.visibility = View.VISIBLE
        // The boxes are joined in order with no separator, so boxes holding 4, 0, 7, 1, 9, 2 give
        // the code "407192".
        val sb = StringBuilder()
        sb.append(editText1?.text.toString())
        sb.append(editText2?.text.toString())
        sb.append(editText3?.text.toString())
        sb.append(editText4?.text.toString())
        sb.append(editText5?.text.toString())
        sb.append(editText6?.text.toString())

       val enteredPassword =  sb.toString()
        signupResult = SignupResult()

        // The code is sent with the username under "cognitoUserName" and "code". The !! throws if
        // apiService is null rather than silently skipping the call.
        apiService?.verifyRegistrationOtp(hashMapOf("cognitoUserName" to username.toString(), "code" to enteredPassword))!!
            ?.enqueue(object : Callback<RegistrationOtpResult> {
                override fun onResponse(call: Call<RegistrationOtpResult>, response: Response<RegistrationOtpResult>) {
                    Log.d("res", "post submitted to API-${response.toString()}")
                    val data = response.body()


                    if (response.isSuccessful) {
                        // Success needs an errorMessage that is exactly empty. A null body makes
                        // this comparison false and falls into the else branch.
                        if (data?.errorMessage == "") {
                            Log.d("res", "post submitted to API-${data.toString()}")
                            progressBar?.visibility = View.GONE
                            val intent = Intent(this@OtpActivity, LoginActivity::class.java)
                            startActivity(intent)
                        }
                        else {
                            progressBar?.visibility = View.GONE
                            Log.d("error", "" + data?.errorMessage)
                            // Only a message containing "Incorrect" clears the boxes and sends the
                            // user back to registration. Any other message, or none, leaves this
                            // screen as it is. Clearing runs from box 1 to 6, so when the sixth box
                            // empties the others are already empty and the watcher does not resubmit.
                            if (data?.errorMessage.orEmpty().contains("Incorrect")) {
                                for (et in ets)
                                    et.text.clear()

                                Toast.makeText(this@OtpActivity, data?.errorMessage + ". Please login again", Toast.LENGTH_LONG).show()
                                val intent = Intent(this@OtpActivity, RegistrationActivity::class.java)
                                startActivity(intent)
                            }
                        }
                    }
                    else
                    {
                        // A non-2xx body is read as JSON and its "errorMessage" key is shown. A
                        // body without it (a gateway's error page, say) shows the general failure
                        // message.
                        var errorMessage = getString(R.string.on_failure_message)
                        try {
                            val errorResponse = JSONObject(response.errorBody()!!.string())
                            Log.d("error: ", errorResponse.toString())
                            errorMessage = errorResponse.getString("errorMessage")
                        } catch (e: Exception) {
                            Log.d("exception", e.toString())
                        }
                        progressBar?.visibility = View.GONE
                        Toast.makeText(this@OtpActivity,
                           errorMessage,
                            Toast.LENGTH_LONG).show()
                        val intent = Intent(this@OtpActivity, RegistrationActivity::class.java)
                        startActivity(intent)
                    }


                }

                // On a network failure the screen and the filled boxes stay as they are, and the
                // next change to box 6 submits again.
                override fun onFailure(call: Call<RegistrationOtpResult>, t: Throwable) {
                    Log.e("error:", t.toString())
                    Toast.makeText(this@OtpActivity, getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
                    progressBar?.visibility = View.GONE
                }
            })
    }

    /**
     * Holds the same six boxes in order once onCreate has run; both response handlers clear it on
     * an "Incorrect" message.
     */
    var ets: Array<EditText> = arrayOf()

    fun verifyLoginOtp() {
        progressBar?.visibility = View.VISIBLE
        val sb = StringBuilder()
        sb.append(editText1?.text.toString())
        sb.append(editText2?.text.toString())
        sb.append(editText3?.text.toString())
        sb.append(editText4?.text.toString())
        sb.append(editText5?.text.toString())
        sb.append(editText6?.text.toString())

       val enteredPassword =  sb.toString()
         verifyLoginOTPResult = VerifyLoginOTPResult()
         val requestBody = LoginRequest()
        // The code is answered as a "CUSTOM_CHALLENGE" using the session id from the extras, and
        // username, code and phone number travel together in ChallengeResponses.
        requestBody.params.ChallengeName = "CUSTOM_CHALLENGE"
        requestBody.params.Session = sessionId.toString()

        val challengeResponses = ChallengeResponses()
        // These !! cannot throw when the call comes from the box 6 watcher, which calls this only
        // when both values are non-null.
        challengeResponses.USERNAME = username!!
        challengeResponses.ANSWER = enteredPassword
        challengeResponses.phone_number = phoneNumber!!

        requestBody.params.ChallengeResponses = challengeResponses
        requestBody.deviceId = deviceId
        apiService?.verifyLoginOtp(requestBody)!!
            ?.enqueue(object : Callback<VerifyLoginOTPResult> {
                override fun onResponse(call: Call<VerifyLoginOTPResult>, response: Response<VerifyLoginOTPResult>) {

                    val data = response.body()
                    if (response.isSuccessful) {
                        if(data?.errorMessage == "") {
                            Log.d("res", "idToken received")
                            // data!! cannot throw here: when data is null, data?.errorMessage is
                            // null, the equality with "" is false, and this branch is skipped.
                            val idTokenResponse = data!!.session.idToken
                            idToken = idTokenResponse
                            val refreshToken = data.session.refreshToken
                            val userName = data.session.user.userName
                            val userObjStr: String = gson.toJson(data.session.user) //serialize

                            // The serialized user is stored before the token check, so it is
                            // written even when both tokens come back empty.
                            prefs?.edit()?.putString("userObj", userObjStr)?.apply()
                            Log.d("res", "idToken received")
                            val phoneNumber = data.session.user.phoneNumber
                            // One non-empty token is enough. An empty idToken with a non-empty
                            // refresh token still marks the user as logged in and stores the empty
                            // idToken.
                            if (idToken!!.isNotEmpty() || refreshToken.isNotEmpty()) {
                                prefs?.edit()?.putBoolean("isLoggedIn", true)?.apply()
                                prefs?.edit()?.putString("idToken", idToken)?.apply()
                                prefs?.edit()?.putString("refreshToken", refreshToken)?.apply()
                                prefs?.edit()?.putString("userName", userName)?.apply()
                                prefs?.edit()?.putString("phoneNumber", phoneNumber)?.apply()

                            }
                            session!!.username = username

                            // The progress bar stays visible here and is hidden by the requests in
                            // getUserStaticData. The query asks for three comma-separated fields
                            // in one call.
                            getUserStaticData("profileType,transportMode,profileLevel")

                        }
                        else {
                            progressBar?.visibility = View.GONE
                            Log.d("error", "" + data?.errorMessage)
                            // This toast shows for every non-empty error. An "Incorrect" message
                            // then adds a second toast with "Please login again" appended.
                            Toast.makeText(this@OtpActivity, data?.errorMessage, Toast.LENGTH_LONG).show()
                            if (data?.errorMessage.orEmpty().contains("Incorrect")) {

                                for (et in ets)
                                    et.text.clear()

                                Toast.makeText(this@OtpActivity, data?.errorMessage + ". Please login again", Toast.LENGTH_LONG).show()
                                val intent = Intent(this@OtpActivity, LoginActivity::class.java)
                                startActivity(intent)
                            }

                            // Checked separately from "Incorrect", so a message containing both
                            // phrases starts LoginActivity twice.
                            if (data?.errorMessage.orEmpty().contains("Invalid session")) {
                                val intent = Intent(this@OtpActivity, LoginActivity::class.java)
                                startActivity(intent)
                            }
                        }


                    }
                    else
                    {
                        // A body that is not JSON with a "message" (a gateway's error page, say)
                        // shows the general failure message.
                        var message = getString(R.string.on_failure_message)
                        try {
                            val errorResponse = JSONObject(response.errorBody()!!.string())
                            Log.d("error: ", errorResponse.toString())
                            // Unlike registration, the login error body is read for its "message"
                            // key, not "errorMessage".
                            message = errorResponse.getString("message")
                        } catch (e: Exception) {
                            Log.d("exception", e.toString())
                        }
                        progressBar?.visibility = View.GONE
                        Toast.makeText(this@OtpActivity,
                            message,
                            Toast.LENGTH_LONG).show()
                        val intent = Intent(this@OtpActivity, LoginActivity::class.java)
                        startActivity(intent)
                    }


                }

                // Unlike the registration failure path, a network failure here leaves for the
                // login screen instead of keeping the entered code.
                override fun onFailure(call: Call<VerifyLoginOTPResult>, t: Throwable) {
                    Log.e("error:", t.toString())
                    Toast.makeText(this@OtpActivity, getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
                    progressBar?.visibility = View.GONE
                    val intent = Intent(this@OtpActivity, LoginActivity::class.java)
                    startActivity(intent)
                }
            })
    }

    /**
     * Runs only after a successful login answer. The second request, for the user's own record,
     * starts only once this one succeeds, and the map opens only after both succeed.
     */
    fun getUserStaticData(query: String) {
        apiService!!.getUserStaticData(query, idToken!!).enqueue(object : Callback<StaticData> {
            override fun onResponse(call: Call<StaticData>, response: Response<StaticData>) {

                val data = response.body()

                if (response.isSuccessful) {

                    val userStaticData: String = gson.toJson(data) //serialize
                    Log.d("Static Data", userStaticData)

                    // The static data is stored before the user request starts, so it stays in
                    // preferences even if that second request fails.
                    this@OtpActivity.prefs?.edit()?.putString("staticData", userStaticData)?.apply()
                   // The second request reuses the same idToken as the first, and its result is
                   // what finally moves the user off this screen.
                   this@OtpActivity.apiService!!.getUserForSelf(this@OtpActivity.idToken!!).enqueue(object : Callback<User> {
                        override fun onResponse(call: Call<User>, response: Response<User>) {
                            val data = response.body()
                            if (response.isSuccessful) {
                                Log.d("Get user self", "${data.toString()}")
                                val userStr: String = gson.toJson(data) //serialize
                                this@OtpActivity.prefs?.edit()?.putString("userData", userStr)?.apply()
                                this@OtpActivity.progressBar?.visibility = View.GONE
                                // The serialized user goes both to preferences under "userData"
                                // and as an extra of the same name to MapActivity.
                                val intent = Intent(this@OtpActivity, MapActivity::class.java)
                                intent.putExtra("userData", userStr)
                                startActivity(intent)
                            } else {
                                // The user is told; an error body that is not JSON is only logged.
                                try {
                                    val errorResponse = JSONObject(response.errorBody()!!.string())
                                    Log.d("error: ", errorResponse.toString())
                                } catch (e: Exception) {
                                    Log.d("exception", e.toString())
                                }
                                this@OtpActivity.progressBar?.visibility = View.GONE
                                Toast.makeText(this@OtpActivity, getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
                            }
                        }

                        // A network failure on the user request only hides the progress bar;
                        // nothing is shown to the user, and the screen stays open.
                        override fun onFailure(call: Call<User>, t: Throwable) {
                            Log.e("error:", t.toString())
                            this@OtpActivity.progressBar?.visibility = View.GONE
                        }
                    })



                } else {
                    // A failed static data response shows no message. Only the progress bar is
                    // hidden, and the user stays on this screen with the code entered.
                    try {
                        val errorResponse = JSONObject(response.errorBody()!!.string())
                        Log.d("error: ", errorResponse.toString())
                    } catch (e: Exception) {
                        Log.d("exception", e.toString())
                    }
                    this@OtpActivity.progressBar?.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<StaticData>, t: Throwable) {
                Log.e("error:", t.toString())
                this@OtpActivity.progressBar?.visibility = View.GONE
            }
        })
    }
    /**
     * Adds one image view per page to the given layout, so three pages give three dots and a size
     * of zero adds none.
     */
    fun addBottomDots(layoutDots: LinearLayout, size: Int, current: Int) {
        val dots = arrayOfNulls<ImageView>(size)

        for (i in 1..size) {
            dots[i - 1] = ImageView(this)
            // LayoutParams and setMargins take pixels, so each dot is 15 by 15 pixels with 10
            // pixels on every side, whatever the screen density.
            val width_height = 15
            val params = LinearLayout.LayoutParams(width_height, width_height)
            params.setMargins(10, 10, 10, 10)
            dots[i - 1]!!.layoutParams = params
            // Every dot is given the same drawable, so the row does not mark a current page.
            dots[i - 1]!!.setImageResource(R.drawable.tab_indicator_selected)
            layoutDots.addView(dots[i - 1])
        }
    }


}
