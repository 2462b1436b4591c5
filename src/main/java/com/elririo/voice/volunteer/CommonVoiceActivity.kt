/*
 * Shows a volunteer's view of one incident: a map that follows the device location and marks the
 * incident position read from shared preferences, a drawer with the signed-in user's details, and
 * a card for the other party in the incident. onCreate checks connectivity first; when offline it
 * shows only a blocking dialog and builds nothing else. When online it reads the user, token,
 * incident id and stored question lists from the default SharedPreferences, opens a WebSocket that
 * sends an initializechat request once connected, and fetches the incident over the API, whose
 * response fills the counterpart card, closingQues, isPrescribed and isMaster. mGoogleMap and
 * mLocationRequest are assigned only in onMapReady, so the location callback, onResume and the
 * permission result all depend on the map being ready first.
 */
package com.elririo.voice.volunteer

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner

import com.elririo.voice.ChatActivity
import com.elririo.voice.BuildConfig
import com.elririo.voice.R
import com.elririo.voice.incident.IncidentActivity
import com.elririo.voice.interfaces.AlertVoiceApiService
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.map.MapActivity
import com.elririo.voice.map.NeedHelp
import com.elririo.voice.models.ClosingQues
import com.elririo.voice.models.ConfigurationCancellingReason
import com.elririo.voice.models.ConfigurationClosureReportQuestion
import com.elririo.voice.models.Data
import com.elririo.voice.models.IncidentCreateChatRequest
import com.elririo.voice.models.IncidentDatas
import com.elririo.voice.models.IncidentStatus
import com.elririo.voice.models.IncidentType
import com.elririo.voice.models.IncidentTypeAccepted
import com.elririo.voice.models.User
import com.elririo.voice.profile.ProfileActivity
import com.elririo.voice.util.Util
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.UUID
import java.util.concurrent.ScheduledExecutorService

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity for one incident, identified by the "incidentId" preference; it listens for map
 * readiness, location changes and drawer item taps, and observes the process lifecycle between
 * onCreate and onDestroy.
 */
class CommonVoiceActivity : AppCompatActivity(), OnMapReadyCallback, LocationListener, NavigationView.OnNavigationItemSelectedListener, LifecycleObserver {
    /**
     * Assigned in onMapReady; any access before the map is ready throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mGoogleMap: GoogleMap
    lateinit var mLocationRequest: LocationRequest
    /**
     * Holds the incident marker added by placeIncidentLocationMarker, so each location update
     * removes the previous one before drawing it again.
     */
    internal var mCurrLocationMarker: Marker? = null
    internal var mFusedLocationClient: FusedLocationProviderClient? = null
    var mLastLocation: Location? = null
    var mapFrag: SupportMapFragment? = null
    var volunteerInitials: TextView? = null
    var closeIncident: TextView? = null
    var regnoTv: TextView? = null
    var incidentId: Int? = null
    var navigateBtn: TextView? = null
    var presciptionBtn: TextView? = null
    var callVoiceBtn: ImageView? = null
    var chatVoiceBtn: ImageView? = null
    var volunteerLayout: RelativeLayout? = null
    var volunteernameTv: TextView? = null
    var volunteerDesc: TextView? = null
    var selectedJson: IncidentType? = null
    var incidentType: IncidentTypeAccepted? = null
    var menu: Menu? = null
    var navView: NavigationView? = null
    var hamburgerBtn: Button? = null
    var settingsDrawerLayout: DrawerLayout? = null
    var headerView: View? = null
    var nvhUserDetails: RelativeLayout? = null
    var nvhPhoneNumber: TextView? = null
    var nvhUserName: TextView? = null
    var nvhUserIcon: ImageView? = null
    var nvhUserText: TextView? = null
    var createdIncidents: MenuItem? = null
    var respondedIncidents: MenuItem? = null
    var needHelp: MenuItem? = null
    var user: String? = null
    var userObj: User? = null
    var progressBar: ProgressBar? = null
    var callBtn: Button? = null
    var idToken = ""
    var name: String? = ""
    var masterUser: User? = null
    var initiatorUser: User? = null
    var prefs: SharedPreferences? = null
    /**
     * Readable from outside but assignable only inside this class.
     */
    var userList: ArrayList<User>? = null
        private set
    var scheduler: ScheduledExecutorService? = null
    var apiService: AlertVoiceApiService? = null
    /**
     * Set to true once the fetched incident has status ACCEPTED.
     */
    var isPrescribed = false
    var masterlat: Double? = null
    var masterlong: Double? = null
    var webSocket: WebSocket? = null
    var client: OkHttpClient? = null
    var connectionRequest: Request? = null
    var isMaster = false
    var isCreator = false
    var wsl: WebSocketListener? = null
    /**
     * Starts empty and is replaced by the incident type's closing questions when getIncidentById
     * succeeds; closeIncident reads it.
     */
    var closingQues: ArrayList<ClosingQues> = ArrayList()
    var cancellationQues: ArrayList<ConfigurationCancellingReason> = ArrayList()
    var closureReportQues: ArrayList<ConfigurationClosureReportQuestion> =
        ArrayList<ConfigurationClosureReportQuestion>()
    var registrationToken: String? = ""
    var phoneNumber: String? = ""
    val gson = Gson()
    var appBackgrounded = false
    var doctorName = ""
    var regNo = ""
    var emailId = ""
    var consultationDate = ""
    var patientName = ""
    var docPhoneNumber: String = ""
    /**
     * Receives each batch of fused location results on the looper given to requestLocationUpdates.
     */
    internal var mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val locationList = locationResult.locations
            if (locationList.isNotEmpty()) {
                // the last location in the list is the newest
                val location = locationList.last()
                Log.i("VoiceActivity", "Location: " + location.latitude + " " + location.longitude)
                // Records the newest fix and removes the previous incident marker, so markers
                // never pile up across updates.
                mLastLocation = location
                if (mCurrLocationMarker != null) {
                    mCurrLocationMarker?.remove()
                }
                // The raw style resource is loaded and applied again on every batch, not once.
                mGoogleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this@CommonVoiceActivity, R.raw.map_style)
                )
                val latLng = LatLng(location.latitude, location.longitude)
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                // Centers on the device at zoom 13, but placeIncidentLocationMarker then moves the
                // camera again to the incident when the stored coordinates parse.
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13F))
                val incidentLat = prefs?.getString("incidentLat", "")
                val incidentLong = prefs?.getString("incidentLong", "")
                Log.d("incident coords", incidentLat + incidentLong)
                // prefs is non-null here because the callback is only registered after the online
                // branch of onCreate has run. A missing key gives "", which fails to parse inside
                // placeIncidentLocationMarker, so no marker is drawn.
                placeIncidentLocationMarker(incidentLat!!, incidentLong!!)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops updates while the screen is paused; onResume registers them again.
        if (mFusedLocationClient != null) mFusedLocationClient!!.removeLocationUpdates(
            mLocationCallback
        )
    }

    /**
     * Updates stopped in onPause start again once onMapReady has set up the request.
     */
    override fun onResume() {
        super.onResume()
        // The isInitialized check keeps onResume from touching the lateinit request before
        // onMapReady has created it.
        if (::mLocationRequest.isInitialized && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            mFusedLocationClient?.requestLocationUpdates(
                mLocationRequest,
                mLocationCallback,
                Looper.myLooper()
            )
        }
    }

    /**
     * A destroyed screen stops observing the process lifecycle and closes its incident socket.
     */
    override fun onDestroy() {
        super.onDestroy()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        // Code 1000 is the normal-closure code for WebSockets.
        webSocket?.close(1000, "Closing from volunteer")
    }

    /**
     * Creates the location request once the map exists and starts updates when fine location is
     * granted; otherwise it asks for the permission and lets onRequestPermissionsResult start
     * them.
     */
    override fun onMapReady(googleMap: GoogleMap) {

        mGoogleMap = googleMap
        mLocationRequest = LocationRequest()
        // Both intervals are 120000 ms, so updates arrive about every two minutes and no faster.
        mLocationRequest.interval = 120000 // two minute interval
        mLocationRequest.fastestInterval = 120000
        mLocationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        // Below Android M, permissions are granted at install time, so the else branch requests
        // updates without a runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                //Location Permission already granted
                mFusedLocationClient?.requestLocationUpdates(
                    mLocationRequest,
                    mLocationCallback,
                    Looper.myLooper()
                )
                // Showing the my-location layer needs the fine location permission checked just
                // above.
                mGoogleMap.isMyLocationEnabled = true
            } else {
                //Request Location Permission
                checkLocationPermission()
            }
        } else {
            mFusedLocationClient?.requestLocationUpdates(
                mLocationRequest,
                mLocationCallback,
                Looper.myLooper()
            )
            mGoogleMap.isMyLocationEnabled = true
        }
    }

    /**
     * Recenters the camera on the given location at zoom 13 after removing the current incident
     * marker; it does not draw a marker itself.
     */
    override fun onLocationChanged(location: Location) {
        mLastLocation = location
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker!!.remove()
        }

        val latLng = LatLng(location.latitude, location.longitude)

        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13F))
    }

    /**
     * Handles only the request code equal to this class's MY_PERMISSIONS_REQUEST_LOCATION, 99; any
     * other code falls through without action.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        // mLocationRequest and mGoogleMap are already set, because the request
                        // reaching here starts from checkLocationPermission, whose only caller is
                        // onMapReady.
                        mFusedLocationClient?.requestLocationUpdates(
                            mLocationRequest,
                            mLocationCallback,
                            Looper.myLooper()
                        )
                        mGoogleMap.isMyLocationEnabled = true
                    }
                } else {

                    // permission denied
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show()
                }
                return
            }
        }
    }

    /**
     * Does nothing when fine location is already granted; otherwise it either shows a rationale
     * dialog whose OK button requests the permission or requests it straight away. The request
     * code comes from MapActivity's companion, and the result reaches onRequestPermissionsResult.
     */
    private fun checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder(this)
                    .setTitle("Location Permission Needed")
                    .setMessage("This app needs the Location permission, please accept to use location functionality")
                    .setPositiveButton("OK",
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                MapActivity.MY_PERMISSIONS_REQUEST_LOCATION
                            )
                        })
                    .create()
                    .show()
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MapActivity.MY_PERMISSIONS_REQUEST_LOCATION
                )
            }
        }
    }

    companion object {
        /**
         * Request code for the location permission prompt; the private setter lets other classes
         * read it but not change it.
         */
        var MY_PERMISSIONS_REQUEST_LOCATION = 99
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added before the connectivity check, so the observer is registered in both branches;
        // onDestroy removes it.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this);

        // The offline branch never calls setContentView, and this method does not rebuild the
        // screen after returning from settings.
        if (!Util.isOnline(applicationContext)) { //if offline
            val builder = AlertDialog.Builder(this@CommonVoiceActivity)
            builder.setTitle("No internet Connection")
            builder.setMessage("Please turn on internet connection to continue!")
            builder.setPositiveButton("TURN ON") { dialog, which ->
                val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                this@CommonVoiceActivity.startActivity(intent)
            }

            val dialog: AlertDialog = builder.create()
            dialog.show()

            // The dialog cannot be dismissed by tapping outside it or pressing back, so its only
            // action opens wireless settings.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)

        } else { //if online
            setContentView(R.layout.activity_common_voice)
            apiService = ApiUtils.apiService
            prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            user = prefs?.getString("userData", "")
            // Gson gives null for an empty string, so a missing "userData" leaves userObj null;
            // the userName access below with !! then throws, which makes a stored user a
            // precondition of this screen.
            userObj = gson.fromJson(user, User::class.java)
            val selectedJsonString = prefs?.getString("selectedAlertType", "")
            selectedJson = gson.fromJson(selectedJsonString, IncidentType::class.java)
            idToken = prefs?.getString("idToken", "")!!
            name = prefs?.getString("userName", "")
            settingsDrawerLayout = findViewById(R.id.settingDrawerLayout)
            hamburgerBtn = findViewById(R.id.hamburgerBtn)
            hamburgerBtn?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Toggles the left drawer: it opens when closed and closes when open.
                    val drawerOpen = settingsDrawerLayout?.isDrawerOpen(Gravity.LEFT)!!
                    if (!drawerOpen) {
                        settingsDrawerLayout?.openDrawer(Gravity.LEFT)
                    } else {
                        settingsDrawerLayout?.closeDrawer(Gravity.LEFT)
                    }
                }
            })

            phoneNumber = prefs?.getString("phoneNumber", "")

            navView = findViewById(R.id.nav_view)
            navView?.setNavigationItemSelectedListener(this@CommonVoiceActivity)
            menu = navView?.menu
            createdIncidents = menu?.findItem(R.id.createdIncidents)
            respondedIncidents = menu?.findItem(R.id.respondedIncidents)
            needHelp = menu?.findItem(R.id.needHelp)

            val profileType = userObj?.userProfileType?.profileType
            // A profile type of "User" hides the responded list and retitles the created list with
            // the alerts string.
            if (profileType?.type == "User") {
                respondedIncidents?.isVisible = false
                createdIncidents?.title = getString(R.string.alerts)
            }


            headerView = navView?.getHeaderView(0)
            nvhUserDetails = headerView?.findViewById<RelativeLayout>(R.id.nvhUserDetails)
            nvhPhoneNumber = headerView?.findViewById<TextView>(R.id.nvhPhoneNumber)
            nvhUserName = headerView?.findViewById<TextView>(R.id.nvhUserName)

            nvhUserName?.text = name
            nvhPhoneNumber?.text = phoneNumber

            nvhUserIcon = headerView?.findViewById<ImageView>(R.id.nvhUserIcon)
            nvhUserText = headerView?.findViewById<TextView>(R.id.nvhUserText)

            nvhUserDetails?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@CommonVoiceActivity, ProfileActivity::class.java)
                    this@CommonVoiceActivity.startActivity(intent)
                }
            })

            var nvhItext: String
            // This builds initials from the first two words, for example "alpha beta" gives "ab"
            // and a single word "alpha" gives "al". A shorter word gives what it has, so "a" gives
            // "a" and " beta", with a leading space, gives "b". An empty second word, as with a
            // double space, falls to the single-word branch.
            val userInitials = userObj?.userName!!.split(" ")

            if (userInitials.size > 1 && userInitials[1] != "") {
                val firstLetter = userInitials[0].take(1)
                val secondLetter = userInitials[1].take(1)

                nvhItext = firstLetter + secondLetter
            } else {
                nvhItext = userInitials[0].take(2)

            }
            nvhUserText?.text = nvhItext

            // An absent bucket name becomes "", and null parts of the key print as "null". For
            // example, id 7, uuid "u" and file name "a.png" give the key "7/u-a.png".
            val dpBucket = userObj?.dpBucketName?:""
            val dpPath = "${userObj?.id}/${userObj?.dpUuid}-${userObj?.dpFileName}"
            getUserProfileImage(dpBucket, dpPath)

            val userRegType = userObj?.userStatus?.userStatus?.status
            // Any status other than REGISTERED, including a null one, hides the need-help item.
            if(userRegType != "REGISTERED"){
                needHelp?.isVisible = false
            }
            // The client is created before getMapAsync, so it exists when onMapReady requests
            // updates.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

            mapFrag = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
            mapFrag?.getMapAsync(this)

            progressBar = findViewById(R.id.volunteerProgressBar)

            registrationToken = prefs?.getString("registrationToken", "")
            val config = prefs?.getString("closureReportQuestionObj", "")
            // A TypeToken keeps the generic element type, which Gson would otherwise lose when
            // parsing into an ArrayList.
            val closeQues: Type = object : TypeToken<ArrayList<ConfigurationClosureReportQuestion?>?>() {}.type
            // Nothing stored yet parses to null, which stands for an empty list.
            closureReportQues = gson.fromJson(config, closeQues) ?: ArrayList()


            val cancellation = prefs?.getString("cancellingReasonObj", "")
            val cancelQues: Type = object : TypeToken<ArrayList<ConfigurationCancellingReason?>?>() {}.type
            cancellationQues = gson.fromJson(cancellation, cancelQues) ?: ArrayList()
            // A missing key yields 0. The value is written back, so the key exists afterwards,
            // holding 0 if it was absent.
            incidentId = prefs?.getInt("incidentId", 0)
            prefs?.edit()?.putInt("incidentId", incidentId!!)?.apply()

            closeIncident = findViewById(R.id.closeIncident)
            navigateBtn = findViewById(R.id.navigateBtn)
            presciptionBtn = findViewById(R.id.presciptionBtn)

            volunteerLayout = findViewById(R.id.volunteerMapActionContainer)
            volunteernameTv = findViewById(R.id.volunteerUsername)


            volunteerDesc = findViewById(R.id.volunteerDescription)

            volunteernameTv?.text = "Hey ${name}, ${getString(R.string.connect_voice)}"

            volunteerDesc?.text = getString(R.string.alertId_text) + incidentId

            regnoTv = findViewById(R.id.regNo)
            volunteerInitials = findViewById(R.id.initials)
            val incidentChatRequest = IncidentCreateChatRequest()
            // This request carries the initializechat action together with the incident id, the
            // sender id and the full user object; incidentSocketReq sends it only after the socket
            // opens.
            incidentChatRequest!!.action = getString(R.string.initializechat)
            val data = Data()
            data?.incidentId = incidentId.toString()
            data?.senderId = userObj?.id.toString()
            data?.user = userObj!!
            incidentChatRequest!!.data = data
            incidentSocketReq(incidentChatRequest!!)

            // Runs asynchronously; the counterpart card, closingQues, isPrescribed and isMaster
            // stay at their defaults until the response arrives.
            getIncidentById(incidentId!!, userObj?.id!!)


        // Only logs the stored coordinates; the marker itself is drawn by the location callback.
        if(prefs!!.contains("incidentLat")){
            if(prefs!!.contains("incidentLong")){
            var incidentLat = prefs!!.getString("incidentLat", "")
            var incidentLong = prefs!!.getString("incidentLong", "")
             Log.d("incident coords", "${incidentLat}${incidentLong}")
        }
        }

            chatVoiceBtn = findViewById(R.id.chatBtn)
            chatVoiceBtn?.setOnClickListener {
                // Closes this screen's socket with the normal-closure code before opening
                // ChatActivity with the fromCommonVoiceActivity flag.
                webSocket?.close(1000, "Closing from volunteer")
                var intent = Intent(this@CommonVoiceActivity, ChatActivity::class.java)
                intent.putExtra("fromCommonVoiceActivity", true)
                startActivity(intent)
            }


            // Built once with the incident id known at creation and the status "Closed"; every tap
            // passes this same object to closeIncident.
            var closeIncidentReq: IncidentStatus = IncidentStatus()
            closeIncidentReq.incidentId = incidentId!!
            closeIncidentReq.status = "Closed"
            closeIncident!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    closeIncident(closeIncidentReq)
                }

            })
            navigateBtn!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Missing keys give empty strings, which end up in the query text as they are.
                    var incidentLat = prefs?.getString("incidentLat", "")
                    var incidentLong = prefs?.getString("incidentLong", "")
                    val uri = "http://maps.google.com/maps?q=loc:$incidentLat,$incidentLong (Incident Location)"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    startActivity(intent)
                }

            })
            // Formatted once in onCreate as two-digit day, two-digit month and four-digit year, so
            // the consultation date stays that of when the screen was created.
            val currentDate = SimpleDateFormat("dd/MM/yyyy").format(Date())
            consultationDate = currentDate
            presciptionBtn!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Passes the current values of the doctor and patient fields, as they stand at
                    // the time of the tap, to NeedHelp along with the incident id.
                    val intent = Intent(this@CommonVoiceActivity, NeedHelp::class.java)
                    intent.putExtra("showPrescriptionForm", true)
                    intent.putExtra("docName", doctorName)
                    intent.putExtra("regNo", regNo)
                    intent.putExtra("docEmailId", emailId)
                    intent.putExtra("consultationDate", consultationDate)
                    intent.putExtra("patientName", patientName)
                    intent.putExtra("incidentId", incidentId!!)
                    intent.putExtra("phone", docPhoneNumber)
                    this@CommonVoiceActivity.startActivity(intent)
                }
            })
            // Set when returning from the prescription flow; the notice is sent as a CHAT_MESSAGE
            // over the socket opened earlier in onCreate.
            if(intent.hasExtra("fromPrescription")){
                val incidentChatRequest = IncidentCreateChatRequest()
                incidentChatRequest.action = "sendmessage"
                val data = Data()
                data?.eventType = "CHAT_MESSAGE"
                data?.incidentId = incidentId.toString()
                data?.senderId = userObj?.id.toString()
                // A fresh random UUID gives each notice its own message id.
                data?.messageId = UUID.randomUUID().toString()
                data?.message = "${userObj?.userName} has provided you a prescription. You can view it once the Alert has been closed"
                incidentChatRequest.data = data
                val prescription = gson.toJson(incidentChatRequest)
                Log.d("pres",prescription)

                webSocket?.send(prescription)
            }
        }
    }



    /**
     * Loads the counterpart's picture into the card's icon from PROFILE_IMG_URL plus the bucket
     * name. A successful response hides the initials and shows a circle-cropped bitmap; a
     * non-success response shows the initials; a network failure only logs and leaves visibility
     * unchanged.
     */
    private fun getProfileImage(bucketName: String, key: String) {
        val imageV = findViewById<ImageView>(R.id.volunteerIcon)
        val s3Url = BuildConfig.PROFILE_IMG_URL + bucketName
        // The try covers only building and enqueueing the call; the callbacks run later, outside
        // it.
        try {
            val imageCall: Call<ResponseBody>? =
                apiService?.getProfileImg(s3Url, key, idToken, "image/png")
            imageCall?.enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e("error:", t.toString())
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    val body = response.body()
                    if (response.isSuccessful) {
                        // display the image data in an ImageView
                        val bmp = BitmapFactory.decodeStream(body?.byteStream())
                        volunteerInitials?.setVisibility(View.INVISIBLE)
                        Glide.with(applicationContext).asBitmap().load(bmp).apply(RequestOptions.circleCropTransform()).into(imageV);
                    } else {
                        volunteerInitials?.setVisibility(View.VISIBLE)

                    }
                }
            })
        } catch (e: Exception) {
            Log.d("Exception",e.toString())

        }
    }

    /**
     * Same flow as getProfileImage, but it targets the drawer header, switching between
     * nvhUserIcon and the nvhUserText initials.
     */
    private fun getUserProfileImage(bucketName: String, key: String) {
        val s3Url = BuildConfig.PROFILE_IMG_URL + bucketName
        try {
            val imageCall: Call<ResponseBody>? =
                apiService?.getProfileImg(s3Url, key, idToken, "image/png")
            imageCall?.enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e("error:", t.toString())
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    val body = response.body()
                    if (response.isSuccessful) {
                        // display the image data in an ImageView
                        val bmp = BitmapFactory.decodeStream(body?.byteStream())
                        nvhUserText?.setVisibility(View.INVISIBLE)
                        Glide.with(applicationContext).asBitmap().load(bmp).apply(RequestOptions.circleCropTransform()).into(nvhUserIcon!!);
                    } else {
                        nvhUserText?.setVisibility(View.VISIBLE)

                    }
                }
            })
        } catch (e: Exception) {
            Log.d("Exception",e.toString())

        }
    }


    /**
     * Serializes the request immediately, then builds a new client and socket and stores them in
     * the client, connectionRequest, wsl and webSocket fields, replacing any previous references
     * without closing them. The listener overrides only onOpen, so incoming messages, failures and
     * closes are ignored.
     */
    fun incidentSocketReq(closeIncidentRequest: IncidentCreateChatRequest) {
        var stocket = gson.toJson(closeIncidentRequest)
        client = OkHttpClient().newBuilder().build()

        connectionRequest = Request.Builder().url(BuildConfig.SOCKET_URL).build()

        // sends the request once the socket is open
        wsl = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                // Sending from onOpen guarantees that the request goes out only after the
                // handshake has succeeded.
                webSocket.send(stocket)
            }
        }

        webSocket = client!!.newWebSocket(connectionRequest!!, wsl!!)

    }

    /**
     * Parses both strings as doubles. For example, "12.5" and "77.25" place the marker there and
     * move the camera to it at zoom 13. An empty or non-numeric value throws
     * NumberFormatException, which is caught and logged, so nothing is drawn and
     * mCurrLocationMarker keeps its old value.
     */
    fun placeIncidentLocationMarker(incidentLat: String, incidentLong: String) {
        try {
            val latDouble: Double = incidentLat.toDouble()
            val longDouble: Double = incidentLong.toDouble()
            val latLng = LatLng(latDouble, longDouble)

            val markerOptions = MarkerOptions()
            markerOptions.position(latLng)

            markerOptions.title("Incident Location")
            markerOptions.icon(
                BitmapDescriptorFactory.fromResource(R.drawable.green_marker_icon)
            )

            // Keeping the returned marker lets the next location update remove it.
            mCurrLocationMarker = mGoogleMap.addMarker(markerOptions)

            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13F))
        } catch (e: Exception) {
            Log.d("Exception",e.toString())
        }
    }

    /**
     * The dialog lists the question text of each closingQues entry. Picking one closes the
     * incident with that reason through CloseIncidentListener. When closingQues is empty the
     * dialog shows just the title.
     */
    fun closeIncident(closeIncidentReq: IncidentStatus) {
        val closureReportQuesArr: ArrayList<String> = ArrayList<String>()
        val builder = AlertDialog.Builder(this)
        // Before getIncidentById succeeds, closingQues is still the initial empty list.
        for (i in closingQues) {
            closureReportQuesArr.add(i.closingQuestion.question)
        }

        builder.setTitle("Reason for Closing")

        // The items keep closingQues order, so the tapped index matches the string at that
        // position in closureReportQuesArr.
        builder.setItems(closureReportQuesArr.toTypedArray(), CloseIncidentListener(this, closureReportQuesArr, closeIncidentReq))
        val mAlertDialog = builder.create()
        mAlertDialog.show()
    }


    /**
     * Returns true for every item, so any tap counts as handled. Items without a branch, such as
     * need help, only log.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.createdIncidents -> {
                var intent = Intent(this, IncidentActivity::class.java)
                // Both incident list entries open IncidentActivity and differ only in the
                // "include" extra: "all" or "accepted".
                intent.putExtra("include", "all")
                startActivity(intent)
            }

            R.id.home -> {
                settingsDrawerLayout?.closeDrawer(Gravity.START)
            }
            R.id.inviteFriends -> {
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey")
                startActivity(Intent.createChooser(sendIntent, "Share"))
            }

            R.id.respondedIncidents -> {
                var intent = Intent(this, IncidentActivity::class.java)
                intent.putExtra("include", "accepted")
                startActivity(intent)
            }

            else ->
                Log.d("Entry","else")
        }
        return true
    }


    /**
     * Fetches the incident and picks the single user shown in the card. When the current user
     * created the incident, only the first notified voice is examined, because both branches
     * break. For example, with creator 5, current user 5 and notified [8, 9], user 8 is shown; if
     * the first notified voice is 5, the creator is shown. When another user created it, the
     * creator is shown. A non-success response does nothing, and a failure only logs.
     */
    fun getIncidentById(incidentId: Int,currentUserId: Int) {
        val userName = findViewById<TextView>(R.id.volunteerName)
        val userType = findViewById<TextView>(R.id.volunteerType)
        var user: User? = null
        callVoiceBtn = findViewById(R.id.callBtn)
        apiService?.getIncidentsById(incidentId,idToken)?.enqueue(object : Callback<IncidentDatas> {
            override fun onResponse(
                call: Call<IncidentDatas>,
                response: Response<IncidentDatas>
            ) {
                if (response.isSuccessful) {
                    val usersList: ArrayList<User?> = ArrayList()
                    val curIncident = response.body()
                    val incidentCreator = curIncident?.createdByUser

                    // Throws if notifiedVoices is null; copying into an ArrayList lets the loop
                    // run over a separate list.
                    val volunteers = ArrayList(curIncident?.notifiedVoices!!)
                    if(incidentCreator!!.id == currentUserId){
                        for(i in volunteers) {
                            if(i.notifiedUser.id == currentUserId){
                                usersList.add(incidentCreator)
                                break
                            }
                            else{
                                usersList.add(i.notifiedUser)
                                break
                            }
                        }
                    }
                   else{
                    usersList.add(incidentCreator)
                    }

                    // The list stays empty only when the current user created the incident and
                    // nobody was notified; the card is then left unfilled.
                    if(usersList.size != 0){
                        user = usersList[0]
                        userName.text = "${user?.userName}"
                        userType.text = "${user?.userProfileType?.profileType?.type}"
                        val userInitials = user?.userName!!.split(" ")
                        var initials : String
                            // Uses the same initials rule as the drawer header in onCreate.
                            if (userInitials.size > 1 && userInitials[1] != "") {
                                initials =
                                    userInitials[0].take(1) + userInitials[1].take(
                                        1
                                    )
                                volunteerInitials?.text = initials
                            } else {
                                initials = userInitials[0].take(2)
                                volunteerInitials?.text = initials
                            }

                        callVoiceBtn?.setOnClickListener(object : View.OnClickListener{
                            override fun onClick(v: View?) {
                                // ACTION_DIAL opens the dialer with the number filled in rather
                                // than placing the call.
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${user?.phoneNumber}"))
                                startActivity(intent)
                            }

                        })
                        val bucketName = user?.dpBucketName?:""
                        val key = "${user?.id}/${user?.dpUuid}-${user?.dpFileName}"
                        getProfileImage(bucketName, key)
                    }
                    // isPrescribed and isMaster are only ever set to true here, never back to
                    // false. isMaster needs exactly one notified voice flagged master.
                    if (curIncident.incidentStatus!!.status == "ACCEPTED") {
                        isPrescribed = true
                    }


                    if (curIncident.notifiedVoices != null) {
                        // The lambda reads isMaster on each notified voice; any count other than
                        // exactly one leaves the flag unchanged.
                        val master = curIncident.notifiedVoices.filter { it.isMaster } //list of master/volunteers
                        if (master?.size == 1) isMaster = true
                    }
                    // Replaces the list each time a successful response arrives, so closeIncident
                    // shows the latest questions.
                    closingQues = curIncident.incidentType.incidentType.closingQuestion
                }
            }

            override fun onFailure(call: Call<IncidentDatas>, t: Throwable) {
                Log.e("error:", t.toString())
            }
            })
    }

    /**
     * Back presses are ignored; the drawer and buttons are the only ways to leave this screen.
     */
    override fun onBackPressed() {
    // do nothing
    }
}
