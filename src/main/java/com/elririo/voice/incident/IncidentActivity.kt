/*
 * Lists the incidents fetched for the user in one asynchronous request. onCreate reads the saved
 * idToken from the default shared preferences, picks the title from the include extra and enqueues
 * getIncidentsCreatedByMe with include and the token. The callback hides the spinner, then either
 * fills the RecyclerView through an IncidentsAdapter, which receives the same token, or shows a
 * toast. The spinner must be made visible before the call is enqueued, because only the callbacks
 * hide it.
 */
package com.elririo.voice.incident

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elririo.voice.R
import com.elririo.voice.interfaces.AlertVoiceApiService
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.models.IncidentDatas

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Incident activity where user can view the incidents list
 */
class IncidentActivity : AppCompatActivity() {
    var toolbar: Toolbar? = null
    var toolbarTitle: TextView? = null
    var prefs: SharedPreferences? = null
    var progressBar: ProgressBar? = null
    var noIncidents: TextView? = null
    var incidentListDetails: RelativeLayout? = null
    var apiService: AlertVoiceApiService? = null
    /**
     * Stays empty unless the starting intent carries an include extra, and its value both picks
     * the title and is sent with the request.
     */
    var include: String = ""
    var idToken: String = ""
    var currentIncidentId: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.incidents_main)
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        apiService = ApiUtils.apiService
        val savedToken = prefs?.getString("idToken", "")
        // getString returns the given default, so a missing token becomes an empty string rather
        // than null.
        idToken =  savedToken!!
        val recyclerView = findViewById<RecyclerView>(R.id.list_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        noIncidents = findViewById(R.id.noIncidents)
        incidentListDetails = findViewById(R.id.incidentListDetails)

        progressBar = findViewById(R.id.incidentProgressbar)
        // The spinner stays visible until a response or a failure hides it.
        progressBar?.visibility = View.VISIBLE

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbarTitle = toolbar?.findViewById(R.id.toolbarTitle)
        if (intent.hasExtra("include")) {
            include = intent.getStringExtra("include")!!
        }
        // Only the exact value all gives the created-incidents title, and an empty or any other
        // include gets the responded title.
        if (include == "all") {
            toolbarTitle?.text = getString(R.string.created_incidents)
        } else {
            toolbarTitle?.text = getString(R.string.responded_incidents)
        }
        // enqueue runs the request off the main thread, and Retrofit on Android delivers both
        // callbacks on the main thread, where touching views is allowed.
        val call = apiService?.getIncidentsCreatedByMe(0, include, idToken)
        call?.enqueue(object : Callback<List<IncidentDatas>> {
            // This is reached for network or conversion errors; HTTP error codes arrive in
            // onResponse instead.
            override fun onFailure(call: Call<List<IncidentDatas>>, t: Throwable) {
                Log.e("error:", t.toString())
                progressBar?.visibility = View.INVISIBLE
                Toast.makeText(
                    this@IncidentActivity,
                    getString(R.string.on_failure_message),
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onResponse(call: Call<List<IncidentDatas>>, response: Response<List<IncidentDatas>>) {
                // The body is read here but used only in the success branch, since Retrofit leaves
                // it null for non-2xx responses.
                val incidentDatas = response.body()

                progressBar?.visibility = View.INVISIBLE
                if (response.isSuccessful) {
                    // For an empty list the recycler is hidden and the noIncidents text shown,
                    // while the adapter below is still set, with zero rows. A null body does not
                    // match, because null?.size is null and not 0.
                    if (incidentDatas?.size == 0) {
                        findViewById<RecyclerView>(R.id.list_recycler_view).visibility = View.INVISIBLE
                        noIncidents?.visibility = View.VISIBLE
                    }
                    findViewById<RecyclerView>(R.id.list_recycler_view).adapter =
                        IncidentsAdapter(applicationContext, incidentDatas!!, idToken)
                    // Each successful response adds one more vertical divider decoration to the
                    // same RecyclerView.
                    findViewById<RecyclerView>(R.id.list_recycler_view).addItemDecoration(
                        DividerItemDecoration(
                            findViewById<RecyclerView>(R.id.list_recycler_view).context,
                            DividerItemDecoration.VERTICAL
                        )
                    )
                } else {
                    // The error body is read as a JSON object with a "message" field. A body that
                    // is not (a gateway's error page, say) shows the general failure message.
                    var message = getString(R.string.on_failure_message)
                    try {
                        val error=response.errorBody()!!.string()
                        val resJson = JSONObject(error)
                        Log.d("error: ",resJson.toString())
                        // For an error body such as {"message":"Token expired"} the toast reads
                        // Token expired. A missing field or a non-JSON body throws, is caught
                        // below, and the default message stays.
                        message = resJson.getString("message")
                    } catch (e: Exception) {
                        Log.d("exception", e.toString())
                    }
                    Toast.makeText(
                        this@IncidentActivity,
                        message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    /**
     * As on the about screen, up navigation goes back and is reported as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
