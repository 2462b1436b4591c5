/*
 * Shows one web page inside an in-app WebView, choosing which page from the extras of the starting
 * Intent and building its address from the saved user and those extras. onCreate reads the stored
 * user, picks a toolbar title and target address in one if-else chain, configures the WebView and
 * loads the page. A WebViewClient then keeps every followed link inside the same view, shows the
 * progress bar while each page loads, and watches finished addresses for "thankyou" to move the
 * user to another screen. The mode flags set in onCreate are the state that client reads later.
 */
package com.elririo.voice.map

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.models.User
import com.elririo.voice.volunteer.CommonVoiceActivity
import com.google.gson.Gson

class NeedHelp : AppCompatActivity() {
    var toolbar: Toolbar? = null
    var toolbarTitle: TextView? = null
    /**
     * fromVoiceRegistration, fromPrescription and fromClosure are set at most once in onCreate and
     * read by onPageFinished to pick the next screen.
     */
    var fromVoiceRegistration = false
    var fromPrescription = false
    /**
     * Starts false; onPageFinished sets it true after a registration thank-you page.
     */
    var isRegistrationCompleted: Boolean? = false
    var isPrescribed: Boolean? = false
    var fromClosure = false
    var progressBar: ProgressBar? = null
    var prefs: SharedPreferences? = null
    val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.need_help)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbarTitle = toolbar?.findViewById(R.id.toolbarTitle)

        val needHelpWv = findViewById<WebView>(R.id.needHelpWv)
        var url: String?
        var userName: String?
        var phone: String?
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        var onlinePdfUrl: String = ApiUtils.onlinePdfUrl
        var initiatorNeedHelpUrl: String = ApiUtils.initiatorNeedHelpUrl
        var responderNeedHelpUrl: String = ApiUtils.responderNeedHelpUrl
        var voiceRegistrationDoneUrl: String = ApiUtils.voiceRegistrationDoneUrl
        var prescriptionFormUrl: String = ApiUtils.prescriptionFormUrl
        var privacyPolicyUrl: String = ApiUtils.privacyPolicyUrl
        // The user is stored as JSON under "userData"; with the empty default Gson returns null,
        // so user and every value read from it may be null, and a null then appears as the text
        // "null" inside the built addresses.
        val userJson = prefs?.getString("userData", "")!!
        val user: User? = gson.fromJson(userJson, User::class.java)
        //Intent Extra for NeedHelp
        val incidentId = intent.getIntExtra("incidentId", 1)
        userName = user?.userName
        // Keep only the last 10 digits of the phone number (all of a shorter one)
        phone = user?.phoneNumber?.takeLast(10)
        val userId = user?.id
        val docName = intent.getStringExtra("docName")
        val regNo = intent.getStringExtra("regNo")
        val docEmailId = intent.getStringExtra("docEmailId")
        val consultationDate = intent.getStringExtra("consultationDate")
        val patientName = intent.getStringExtra("patientName")
        val phoneNo = intent.getStringExtra("phone")
        // Extras are tested in this fixed order and only their presence counts, so when several
        // are present the first wins: an Intent carrying both fromClosure and attachmentUrl opens
        // the closure form.
        if (intent.hasExtra("fromClosure")) {
            fromClosure = true
            toolbarTitle?.text = getString(R.string.closure_report)
            url = intent.getStringExtra("closureFormUrl")
            // For closureFormUrl "F", incident 7 and name "Ann Lee", this gives
            // "F?id=7&ph=<phone>&n=Ann%20Lee".
            voiceRegistrationDoneUrl = "$url?id=$incidentId&ph=$phone&n=${Uri.encode(userName)}"
        } else if (intent.hasExtra("fromVoiceRegistration")) {
            fromVoiceRegistration = true
            toolbarTitle?.text = getString(R.string.voice_register)
            val userStatus = intent.getStringExtra("userStatus")
            // With status WAITING_FOR_APPROVAL or ON_HOLD this block is skipped and the address
            // stays at ApiUtils.voiceRegistrationDoneUrl from above.
            if (!isRegistrationCompleted!! && userStatus != "WAITING_FOR_APPROVAL" && userStatus != "ON_HOLD"){
                url = "https://dashboard.example/"
                voiceRegistrationDoneUrl = "${url}public/register?id=$userId&phone=$phone&name=${Uri.encode(userName)}"
            }
        } else if (intent.hasExtra("needHelpForInitiator")) {
            toolbarTitle?.text = getString(R.string.help_text)
            url = onlinePdfUrl
            // The base and the path are joined with no separator, so one of them must supply the
            // slash.
            voiceRegistrationDoneUrl = "$url$initiatorNeedHelpUrl"
        } else if (intent.hasExtra("showPrescriptionForm")) {
            fromPrescription = true
            toolbarTitle?.text = getString(R.string.prescription)
            url = prescriptionFormUrl
            // Each typed value is encoded, so a space or an "&" in it stays part of that value.
            voiceRegistrationDoneUrl = "$url${Uri.encode(docName)}&regNumber=${Uri.encode(regNo)}&email=${Uri.encode(docEmailId)}" +
                "&patientName=${Uri.encode(patientName)}&id=$incidentId&&phone=${Uri.encode(phoneNo)}&date=${Uri.encode(consultationDate)}"
        } else if(intent.hasExtra("fromPrivacy")){
            toolbarTitle?.text = getString(R.string.privacy_policy)
            voiceRegistrationDoneUrl = privacyPolicyUrl
        }else if (intent.hasExtra("attachmentUrl")) {
            url = onlinePdfUrl
            // The attachment path is joined directly to the PDF base address.
            voiceRegistrationDoneUrl = url + intent.getStringExtra("attachmentUrl")
        } else {
            // Any other Intent, including one with no extras, shows the responder help page.
            toolbarTitle?.text = getString(R.string.help_text)
            url = onlinePdfUrl
            voiceRegistrationDoneUrl = "$url$responderNeedHelpUrl"
        }
        Log.d("wvur", voiceRegistrationDoneUrl)
        // clearCache(true) also removes disk files, so the page is fetched fresh rather than shown
        // from an earlier visit.
        WebView(applicationContext).clearCache(true)
        needHelpWv.settings.javaScriptEnabled = true
        needHelpWv.settings.setSupportZoom(true)
        needHelpWv.settings.domStorageEnabled = true
        needHelpWv.clearCache(true)
        needHelpWv.clearHistory()
        // Hardware layer on API 19 and up, software layer below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            needHelpWv.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            needHelpWv.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        needHelpWv.loadUrl(voiceRegistrationDoneUrl)
        // Both overrides cover the older String callback and the newer request callback; loading
        // the address in the same view and returning true keeps navigation inside this screen, and
        // the progress bar stays visible until onPageFinished hides it.
        needHelpWv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                progressBar!!.visibility = View.VISIBLE
                view?.loadUrl(url)
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                progressBar!!.visibility = View.VISIBLE
                val url = request?.url.toString()
                view?.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar!!.visibility = View.GONE
                // Any finished address containing "thankyou" is checked; prescription needs the
                // exact thank-you path, and other modes do nothing. The next activity is started
                // without finishing this one, so this screen stays on the back stack.
                if (url?.contains("thankyou")!!) {
                    if (fromVoiceRegistration) {
                        isRegistrationCompleted = true
                        val intent = Intent(this@NeedHelp, MapActivity::class.java)
                        startActivity(intent)
                    } else if(fromPrescription && url!!.contains("/PrescriptionAlertVoICE/thankyou")){
                        val intent = Intent(this@NeedHelp, CommonVoiceActivity::class.java)
                        intent.putExtra("fromPrescription", true)
                        startActivity(intent)
                    }else if(fromClosure){
                        val intent = Intent(this@NeedHelp, MapActivity::class.java)
                        startActivity(intent)
                    }
                }
            }

            // Only defers to the default behaviour.
            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }
        }
    }

    /**
     * Up starts a new MapActivity instead of returning to the previous screen; true marks the
     * navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        val intent = Intent(this@NeedHelp, MapActivity::class.java)
        startActivity(intent)
        return true
    }

}
