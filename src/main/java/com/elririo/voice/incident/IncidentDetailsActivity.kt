/*
 * Shows one incident, fetched from the server by the id in the launching intent. onCreate binds
 * the views and reads the stored token, user and closing questions from the default shared
 * preferences, then enqueues getIncidentsById. Rendering happens in the success callback: status
 * text and colour, creator details, a map marker, the volunteer strip, and, depending on status,
 * incident type and whether the stored user is the creator or the master volunteer, the
 * closure-report and attachments buttons. The callback sets showFeedBack and closureUrl, and the
 * closure button's click listener reads them later. Up and back open MapActivity when the screen
 * was opened with fromIncidentClose set.
 */
package com.elririo.voice.incident

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.map.MapActivity
import com.elririo.voice.map.NeedHelp
import com.elririo.voice.models.ConfigurationClosureReportQuestion
import com.elririo.voice.models.IncidentDatas
import com.elririo.voice.models.IncidentLocation
import com.elririo.voice.models.NotifiedUserDetail
import com.elririo.voice.models.User
import com.elririo.voice.volunteer.CloseIncidentActivity
import com.elririo.voice.volunteer.VolunteerAdapter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds state for one incident screen. Most fields are filled inside the network callback in
 * onCreate, so they stay null or false until a successful response arrives.
 */
class IncidentDetailsActivity : AppCompatActivity() {
    /**
     * Read only by showClosureReport. Nothing in this class assigns it, so it stays null unless
     * set from outside.
     */
    var incident: IncidentDatas? = null
    /**
     * Marker for the incident position. It is kept so that a later map-ready callback can remove
     * the old marker before adding a new one.
     */
    internal var mCurrLocationMarker: Marker? = null
    var mapFrag: SupportMapFragment? = null
    var alertTypeValue: TextView? = null
    var createdByValue: TextView? = null
    var phoneValue: TextView? = null
    var createdOnValue: TextView? = null
    var toolbarTitle: TextView? = null
    var attachmentsBtn: TextView? = null
    var iDProgressBar: ProgressBar? = null
    /**
     * Copied from the fetched incident before getMapAsync runs, so the map callback reads the
     * incident's coordinates from here.
     */
    var incidentLocation: IncidentLocation? = null
    var toolbar: Toolbar? = null
    var notifiedVoices: List<NotifiedUserDetail>? = null
    /**
     * Ends up as the notified volunteer flagged isMaster. If none is flagged, it falls back to the
     * incident creator, so it is non-null by the time the adapter is built.
     */
    var masterUser: User? = null
    var prefs: SharedPreferences? = null
    /**
     * Read once in onCreate from the "idToken" preference and sent with the incident request. A
     * missing preference gives the empty default.
     */
    var idToken = ""
    var closureReport: TextView? = null
    var closingQues: ArrayList<ConfigurationClosureReportQuestion> = arrayListOf()
    /**
     * Set only when a pending closure report is shown to the permitted user. It is then passed to
     * NeedHelp as "closureFormUrl".
     */
    var closureUrl: String? = null
    /**
     * Taken from the intent extra of the same name. When true, back and up navigation also start
     * MapActivity.
     */
    var fromIncidentClose: Boolean = false
    /**
     * Chooses the closure button's action at click time. True opens CloseIncidentActivity to view
     * feedback. False opens NeedHelp to fill in the closure form.
     */
    var showFeedBack: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.incident_details)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbarTitle = toolbar?.findViewById(R.id.toolbarTitle)
        iDProgressBar = findViewById(R.id.iDProgressBar)
        iDProgressBar?.visibility = View.VISIBLE
        attachmentsBtn = findViewById(R.id.attachmentsBtn)
        alertTypeValue = findViewById(R.id.alertTypeValue)
        createdByValue = findViewById(R.id.createdByValue)
        phoneValue = findViewById(R.id.phoneValue)
        createdOnValue = findViewById(R.id.createdOnValue)
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // getString with a non-null default returns that default when the key is absent, so the
        // elvis throw is reached only if the stored value itself is null.
        idToken = prefs!!.getString("idToken", "") ?: throw NullPointerException()
        toolbarTitle?.visibility = View.VISIBLE
        closureReport = findViewById(R.id.closureReport)
        val volunteerTitle: TextView? = findViewById(R.id.volunteerTitle)
        val gson = Gson()
        // An absent key yields "", and Gson's fromJson returns null for empty input, which the
        // line below turns into an empty list.
        val closingJsonQues: String? = prefs?.getString("closingReasonObj", "")
        val type: Type =
            object : TypeToken<List<ConfigurationClosureReportQuestion?>?>() {}.type
        // Nothing stored yet parses to null, which stands for no questions.
        closingQues = gson.fromJson(closingJsonQues, type) ?: arrayListOf()
        // Without the extra, the field keeps its false default and the screen never redirects to
        // the map on leaving.
        if (intent.hasExtra("fromIncidentClose")) {
            fromIncidentClose = intent.getBooleanExtra("fromIncidentClose", false)
        }

        // Without an incidentId extra, no request is made, so the progress bar stays visible and
        // every detail view keeps its layout defaults.
        if (intent.hasExtra("incidentId")) {
            // Defaults to 1 when the extra has the wrong type. The Int? result is never null, so
            // the !! below cannot throw.
            val incidentId: Int? = intent.getIntExtra("incidentId", 1)
            val incidentsService =
                ApiUtils.apiService
            incidentsService.getIncidentsById(incidentId!!, idToken)
                .enqueue(object : Callback<IncidentDatas?> {
                    override fun onResponse(
                        call: Call<IncidentDatas?>,
                        response: Response<IncidentDatas?>
                    ) {
                        val mIncident: IncidentDatas? = response.body()
                        // isSuccessful covers HTTP 2xx. Any other code goes to the error branch,
                        // which reads the error body instead of the parsed incident.
                        if (response.isSuccessful()) {
                            iDProgressBar?.visibility = View.INVISIBLE
                            val incidentStatus: TextView = findViewById(R.id.incidentStatus)
                            incidentStatus.text = mIncident?.incidentStatus?.status
                            // "Pending Closure Report" is shown with the app's own
                            // pending_feedBack text in place of the raw server status.
                            if (mIncident?.incidentStatus?.status.equals("Pending Closure Report")) {
                                incidentStatus.text = getString(R.string.pending_feedBack)
                            }
                            val incidentStatusId: String? = mIncident?.incidentStatus?.status
                            // Only the five listed statuses get a colour. "Pending Closure Report"
                            // and any unknown status keep the layout's default text colour.
                            when (incidentStatusId) {
                                "Published" -> incidentStatus.setTextColor(
                                    ContextCompat.getColor(
                                        this@IncidentDetailsActivity,
                                        R.color.blue
                                    )
                                )
                                "Active" -> incidentStatus.setTextColor(
                                    ContextCompat.getColor(
                                        this@IncidentDetailsActivity,
                                        R.color.green
                                    )
                                )
                                "Closed" -> incidentStatus.setTextColor(
                                    ContextCompat.getColor(
                                        this@IncidentDetailsActivity,
                                        R.color.gray
                                    )
                                )
                                "Time Out" -> incidentStatus.setTextColor(
                                    ContextCompat.getColor(
                                        this@IncidentDetailsActivity,
                                        R.color.colorPrimary
                                    )
                                )
                                "Cancelled" -> incidentStatus.setTextColor(
                                    ContextCompat.getColor(
                                        this@IncidentDetailsActivity,
                                        R.color.red
                                    )
                                )
                            }

                            // The stored user is the device's signed-in user. It is compared by id
                            // with the creator and the master volunteer to decide which buttons
                            // appear.
                            val userData: String = prefs!!.getString(
                                "userData",
                                ""
                            ) ?: throw NullPointerException()
                            val user = gson.fromJson(userData, User::class.java)
                            // The volunteer heading is shown only once the incident has reached
                            // closure, either pending or done.
                            if (mIncident?.incidentStatus?.status.equals("Pending Closure Report") || mIncident?.incidentStatus?.status.equals(
                                    "Closed"
                                )
                            ) {
                                volunteerTitle?.visibility = View.VISIBLE
                            }
                            // The listener is set for every status but only matters when the
                            // button is made visible below. It reads showFeedBack when tapped, so
                            // setting that flag after this point still takes effect.
                            closureReport?.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    if (showFeedBack) {
                                        val intent =
                                            Intent(
                                                this@IncidentDetailsActivity,
                                                CloseIncidentActivity::class.java
                                            )
                                        intent.putExtra("incidentId", mIncident?.id)
                                        startActivity(intent)
                                    } else {
                                        val intent =
                                            Intent(this@IncidentDetailsActivity, NeedHelp::class.java)
                                        intent.putExtra("incidentId", mIncident?.id)
                                        intent.putExtra("phoneNo", user.phoneNumber)
                                        intent.putExtra("userName", user.userName)
                                        intent.putExtra("closureFormUrl", closureUrl)
                                        intent.putExtra("fromClosure", true)
                                        startActivity(intent)
                                    }
                                }
                            })

                            // The Z pattern letter accepts RFC 822 offsets such as +0000 but not a
                            // literal Z. So a server time ending ".000Z" is rewritten to end
                            // ".000+0000" before parsing.
                            val format =
                                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                            val createdAt: String? = mIncident?.createdAt?.replace("Z", "+0000")
                            val newDate: Date = format.parse(createdAt)
                            // The display form uses the device locale, so the month abbreviation
                            // follows the user's language, for example "Mar 04, 2021" in English.
                            val simpleDateFormat =
                                SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                            val date = simpleDateFormat.format(newDate)
                            val alertIdText = getString(R.string.alertId_text) + mIncident?.id
                            toolbarTitle?.text = alertIdText
                            alertTypeValue?.text =
                                mIncident?.incidentType?.incidentType?.displayName
                            createdByValue?.text =
                                mIncident?.createdByUser?.userName.toString()
                            phoneValue?.text = mIncident?.createdByUser?.phoneNumber.toString()
                            createdOnValue?.text = date
                            notifiedVoices = mIncident?.notifiedVoices
                            incidentLocation = mIncident?.location
                            val userList = ArrayList<User>()
                            // The creator is always element 0. This also makes the later calls on
                            // mIncident non-null, because a null incident would have thrown here.
                            userList.add(mIncident?.createdByUser!!)
                            // the master volunteer always follows the creator in the list
                            for (detail in notifiedVoices!!) {
                                if (detail.isMaster) {
                                    masterUser = detail.notifiedUser
                                    // Inserting at index 1 is valid because the creator already
                                    // fills index 0. If several details carry isMaster, each is
                                    // inserted at 1, so the last one comes first and becomes
                                    // masterUser.
                                    userList.add(1, detail.notifiedUser)
                                } else {
                                    userList.add(detail.notifiedUser)
                                }
                            }

                            // Finds the same progress bar again and hides it. It was already
                            // hidden at the start of the success branch.
                            iDProgressBar = findViewById(R.id.iDProgressBar)
                            iDProgressBar?.visibility = View.INVISIBLE
                            mapFrag =
                                supportFragmentManager.findFragmentById(R.id.incidentMap) as SupportMapFragment?
                            mapFrag?.getMapAsync(object : OnMapReadyCallback {
                                override fun onMapReady(googleMap: GoogleMap) {
                                    // On the first call this marker is still null, so nothing is
                                    // removed.
                                    mCurrLocationMarker?.remove()
                                    googleMap.setMapStyle(
                                        MapStyleOptions.loadRawResourceStyle(
                                            this@IncidentDetailsActivity, R.raw.map_style
                                        )
                                    )
                                    // Coordinates arrive as strings. A null value throws
                                    // NullPointerException, and a non-numeric one throws
                                    // NumberFormatException from parseDouble.
                                    val incLatitude: String =
                                        incidentLocation!!.latitude
                                            ?: throw NullPointerException()
                                    val incLatLong = LatLng(
                                        java.lang.Double.parseDouble(incLatitude),
                                        java.lang.Double.parseDouble(
                                            incidentLocation!!.longitude
                                                ?: throw NullPointerException()
                                        )
                                    )
                                    val markerOptions = MarkerOptions()
                                    markerOptions.position(incLatLong)
                                    markerOptions.title("Incident Location")
                                    mCurrLocationMarker = googleMap.addMarker(markerOptions)
                                    // First jumps to the point at the current zoom, then animates
                                    // to zoom level 12 centred on the same point.
                                    googleMap.moveCamera(
                                        CameraUpdateFactory.newLatLng(
                                            incLatLong
                                        )
                                    )
                                    googleMap.animateCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                            incLatLong, 12f
                                        )
                                    )
                                }
                            })

                            // Without a flagged master, the creator stands in. For
                            // medical_first_aid incidents, the pending report is then offered to
                            // the creator.
                            if (masterUser == null) masterUser = mIncident.createdByUser

                            Log.d(
                                "userData",
                                "" + user.id.toString() + masterUser?.id
                            )
                            // For medical_first_aid incidents pending closure, only the master
                            // volunteer gets the closure button. For every other type, only the
                            // creator does. Both also receive the type's closure form URL.
                            if (mIncident.incidentStatus.status == "Pending Closure Report") {
                                if (mIncident.incidentType.incidentType.type == "medical_first_aid") {
                                    if (user.id == masterUser?.id) {
                                        closureReport?.visibility = View.VISIBLE
                                        closureUrl = mIncident.incidentType.incidentType.closureFormUrl
                                    }
                                } else {
                                    if (user.id == mIncident.createdByUser.id) {
                                        closureReport?.visibility = View.VISIBLE
                                        closureUrl = mIncident.incidentType.incidentType.closureFormUrl
                                    }
                                }
                            }
                            // Closed medical_first_aid incidents show "view feedback" to every
                            // user. Other types show it only to the creator. showFeedBack makes
                            // the button open CloseIncidentActivity.
                            if (mIncident.incidentStatus.status == "Closed") {
                                if (mIncident.incidentType.incidentType.type == "medical_first_aid") {
                                    closureReport?.visibility = View.VISIBLE
                                    closureReport?.text = getString(R.string.view_feedback)
                                    showFeedBack = true
                                } else {
                                    if (user.id == mIncident.createdByUser.id) {
                                        closureReport?.visibility = View.VISIBLE
                                        closureReport?.text = getString(R.string.view_feedback)
                                        showFeedBack = true
                                    }
                                }

                            }

                            // Attachments are offered only at closure stages, only when there is
                            // at least one, and only to the incident creator.
                            if ((mIncident.incidentStatus.status == "Pending Closure Report" || mIncident.incidentStatus.status == "Closed") && mIncident.attachments.size != 0) {
                                if (user.id == mIncident.createdByUser.id) {
                                    attachmentsBtn?.visibility = View.VISIBLE
                                    val attachments: ArrayList<String> = arrayListOf()
                                    var count = 0
                                    // Labels are numbered from 1 in list order, giving "1 -
                                    // Prescription.pdf", "2 - Prescription.pdf" and so on. The
                                    // dialog's which index therefore maps straight back to
                                    // mIncident.attachments.
                                    for (attachment in mIncident.attachments) {
                                        count++
                                        attachments.add("" + count + " - Prescription.pdf")
                                    }

                                    attachmentsBtn?.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            val builder: androidx.appcompat.app.AlertDialog.Builder =
                                                androidx.appcompat.app.AlertDialog.Builder(this@IncidentDetailsActivity)
                                            builder.setTitle("Prescriptions")
                                            builder.setItems(attachments.toTypedArray()) { _, which ->
                                                val uniqueName = mIncident.attachments[which].fileName
                                                val intent = Intent(
                                                    this@IncidentDetailsActivity,
                                                    NeedHelp::class.java
                                                )
                                                // The file address is prescriptionBaseUrl, then the
                                                // incident id, a slash and the attachment's stored
                                                // fileName.
                                                intent.putExtra(
                                                    "attachmentUrl",
                                                    ApiUtils.prescriptionBaseUrl + mIncident.id + "/" + uniqueName
                                                )
                                                startActivity(intent)
                                            }
                                            val dialog: androidx.appcompat.app.AlertDialog =
                                                builder.create()
                                            dialog.show()
                                            // The dialog is resized after show(), so the window
                                            // exists. On a 1080 by 2000 pixel display, width
                                            // becomes 972 (0.9) and height 600 (0.3).
                                            val displayMetrics = DisplayMetrics()

                                            windowManager.defaultDisplay.getMetrics(displayMetrics)

                                            val height = (displayMetrics.heightPixels * 0.3).toInt()
                                            val width = (displayMetrics.widthPixels * 0.9).toInt()
                                            dialog.window
                                                ?.setLayout(width, height)
                                        }
                                    })
                                }

                            }

                            // Volunteers scroll horizontally in the order built above: creator,
                            // master, then the other notified users.
                            val recyclerView: RecyclerView = findViewById(R.id.voices_recycler_view)
                            val layoutManager =
                                LinearLayoutManager(this@IncidentDetailsActivity, LinearLayoutManager.HORIZONTAL, false)
                            recyclerView.layoutManager = layoutManager
                            // masterUser cannot be null here, because it was filled from a flagged
                            // volunteer or from the non-null creator.
                            val adapter =
                                VolunteerAdapter(
                                    applicationContext,
                                    userList,
                                    mIncident.createdByUser,
                                    masterUser ?: throw NullPointerException(),
                                    false,
                                    mIncident.id.toString()
                                )
                            recyclerView.adapter = adapter

                        } else {
                            // The error body is read as a JSON object carrying an "errorMessage"
                            // string. A body that is not (a gateway's error page, say) shows the
                            // general failure message instead.
                            var errorMessage = getString(R.string.on_failure_message)
                            // An absent error body throws NullPointerException, and a JSON object
                            // without "errorMessage" throws JSONException. Both are caught, so the
                            // general failure message is kept.
                            try {
                                val jObjError = JSONObject(
                                    response.errorBody()?.string() ?: throw NullPointerException()
                                )
                                Log.d("error: ", jObjError.toString())
                                errorMessage = jObjError.getString("errorMessage")
                            } catch (e: Exception) {
                                Log.d("exception", e.toString())
                            }
                            Toast.makeText(
                                this@IncidentDetailsActivity,
                                errorMessage,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                    // Retrofit calls this when no HTTP response was obtained or it could not be
                    // processed. The progress bar is not hidden on this path.
                    override fun onFailure(call: Call<IncidentDatas?>, t: Throwable) {
                        Log.e("error:", t.toString())
                        Toast.makeText(
                            this@IncidentDetailsActivity,
                            "Something went wrong. Please try again later",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
        }
    }

    /**
     * Opens the closure report for the incident field, not for the incident loaded in onCreate's
     * callback, which is held only inside that callback.
     */
    fun showClosureReport() {
        val intent = Intent(this@IncidentDetailsActivity, CloseIncidentActivity::class.java)
        intent.putExtra("incidentId", incident?.id)
        startActivity(intent)
    }

    /**
     * When fromIncidentClose is set, up starts MapActivity and leaves this activity in place.
     * Otherwise it behaves like back, where the flag check in onBackPressed is false and no map is
     * started.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (fromIncidentClose) {
            val intent = Intent(this@IncidentDetailsActivity, MapActivity::class.java)
            startActivity(intent)
        } else {
            onBackPressed()
        }
        return true
    }

    /**
     * super finishes the activity first, and MapActivity is then started from the finishing
     * activity when fromIncidentClose is set.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (fromIncidentClose) {
            val intent = Intent(this@IncidentDetailsActivity, MapActivity::class.java)
            startActivity(intent)
        }
    }
}
