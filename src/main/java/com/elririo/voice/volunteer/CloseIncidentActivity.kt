/*
 * Shows the closure questions and answers recorded for one incident. onCreate reads the incident
 * id from the launching intent and the id token from default shared preferences, then requests the
 * closure responses asynchronously while the progress bar shows. On success, each response becomes
 * a numbered bold question and an answer line, appended in order to the closureRl layout. A server
 * error shows a toast with the server's message when it can be read, and a network failure is only
 * logged.
 */
package com.elririo.voice.volunteer

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.elririo.voice.R
import com.elririo.voice.interfaces.AlertVoiceApiService
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.models.ClosureResponse
import com.bumptech.glide.Glide

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call

class CloseIncidentActivity : AppCompatActivity() {
    var prefs: SharedPreferences? = null
    /**
     * Filled in onCreate from the "idToken" preference, or "" when it is absent, and sent with the
     * closure request.
     */
    var idToken: String = ""
    /**
     * Read from the intent's "incidentId" extra; when the extra is missing it becomes 1.
     */
    var incidentId: Int? = null

    var progressBar: ProgressBar? = null
    var toolbar: Toolbar? = null
    var toolbarTitle: TextView? = null

    /**
     * Replaced by the body of a successful response, and the rows are built from it in list order.
     */
    var closingQues: ArrayList<ClosureResponse> = ArrayList()


    val editTextArr: ArrayList<EditText> = ArrayList<EditText>()

    var apiService: AlertVoiceApiService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_close_incident)
        apiService = ApiUtils.apiService

        progressBar = findViewById(R.id.volunteerProgressBar)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        toolbarTitle = toolbar?.findViewById(R.id.toolbarTitle)
        toolbarTitle?.text = getString(R.string.view_feedback)

        val aboutUsImg = findViewById<ImageView>(R.id.aboutUsImg)

        Glide
                .with(applicationContext)
                .asBitmap()
                .load(R.drawable.alert_logo_about)
                .into(aboutUsImg)


        // This local shadows the field but finds the same view by id, and the callbacks below hide
        // this one.
        val progressBar: ProgressBar = findViewById(R.id.volunteerProgressBar)


        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        incidentId = intent.getIntExtra("incidentId", 1)
        idToken = prefs!!.getString("idToken", "")!!


        // Shown before the request; each callback path sets it back to GONE.
        progressBar.visibility = View.VISIBLE


        // With a null apiService no call is made, so nothing is enqueued and the progress bar
        // stays visible.
        val closeIncidentCall: Call<ArrayList<ClosureResponse>>? =
            apiService?.getClosureResponse(incidentId!!, idToken)

        // Retrofit runs the request off the main thread and, on Android, calls back on the main
        // thread, so the callbacks can change views directly.
        closeIncidentCall?.enqueue(object : retrofit2.Callback<ArrayList<ClosureResponse>> {

            override fun onResponse(call: Call<ArrayList<ClosureResponse>>, response: retrofit2.Response<ArrayList<ClosureResponse>>) {
                val responseBody = response.body()

                if (response.isSuccessful) {
                    // A successful response must carry a body, because the !! throws on a null
                    // one.
                    closingQues = responseBody!!
                    progressBar.visibility = View.GONE

                    // pos counts from zero, so the first item is labelled "1) <question>:" and the
                    // third "3) <question>:".
                    for ((pos, i) in closingQues.withIndex()) {

                        // question
                        val tv = TextView(this@CloseIncidentActivity)
                        // answer
                        val tvMap = TextView(this@CloseIncidentActivity)

                        // question
                        tv.setPadding(10, 10, 10, 10)
                        tv.gravity = Gravity.LEFT
                        tv.setTextColor(Color.BLACK)
                        tv.setTypeface(null, Typeface.BOLD)
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)

                        // answer
                        tvMap.setPadding(10, 10, 10, 10)
                        tvMap.gravity = Gravity.LEFT
                        tvMap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)

                        // An empty answer shows "N/A"; both branches label the question the same
                        // way.
                        if (i.closureResponse != "") {
                            tv.setText((pos + 1).toString() + ") "+i.closureQuestion +":")
                            tvMap.setText(i.closureResponse)
                        } else {
                            tv.setText((pos + 1).toString()+ ") "+i.closureQuestion +":")
                            tvMap.setText("N/A")
                        }

                        val lp = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )

                        // Each answer row is a fixed 150 pixels tall, because LayoutParams sizes
                        // are in pixels and not in dp.
                        val lp2 = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 150
                        )


                        // question
                        findViewById<LinearLayout>(R.id.closureRl).addView(tv, lp)
                        // answer

                        findViewById<LinearLayout>(R.id.closureRl).addView(tvMap, lp2)

                    }

                } else {
                    progressBar.visibility = View.GONE
                    // The error body is expected to be JSON with an "errorMessage" field; any other
                    // body (empty, a gateway's error page) shows the general failure message.
                    var errorMessage = getString(R.string.on_failure_message)
                    try {
                        val error: ResponseBody? = response.errorBody()
                        val errorString: String? = error!!.string()
                        val errorJson = JSONObject(errorString)
                        Log.d("error: ", errorJson.toString())
                        // getString throws when the key is missing, and the catch then leaves the
                        // general failure message in place.
                        errorMessage = errorJson.getString("errorMessage")
                    } catch (e: Exception) {
                        Log.d("exception", e.toString())
                    }
                    Toast.makeText(this@CloseIncidentActivity, errorMessage, Toast.LENGTH_LONG).show()

                }
            }

            // Only hides the bar and logs the error, with no toast, so the screen stays empty.
            override fun onFailure(call: Call<ArrayList<ClosureResponse>>, t: Throwable) {
                progressBar.visibility = View.GONE
                Log.e("error:",t.toString())

            }

        })


    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button.
        onBackPressed()
        return true
    }

}
