/*
 * Shows a volunteer one incident on a map, with a drawer of account links and the actions to call,
 * chat, navigate and close. In onCreate, when the device is online, it reads the signed-in user,
 * token, incident id and stored closure questions from default SharedPreferences. It then fills
 * the drawer header, opens a WebSocket with an "initializechat" request through
 * IncidentSocketListener, and fetches the incident through IncidentByIdCallback. getMapAsync leads
 * to onMapReady, which builds the location request. From then on, each fix in mLocationCallback
 * redraws the "You" marker and places the incident marker from the stored
 * incidentLat/incidentLong. Updates stop in onPause and restart in onResume. When offline, only a
 * blocking dialog is shown and none of that setup runs.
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
import androidx.core.view.GravityCompat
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
import com.elririo.voice.models.ClosingQues
import com.elririo.voice.models.ConfigurationCancellingReason
import com.elririo.voice.models.ConfigurationClosureReportQuestion
import com.elririo.voice.models.Data
import com.elririo.voice.models.IncidentCreateChatRequest
import com.elririo.voice.models.IncidentStatus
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

class VolunteerActivity : AppCompatActivity(), OnMapReadyCallback, LocationListener,
    NavigationView.OnNavigationItemSelectedListener, LifecycleObserver {

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches; results that arrive under any
         * other code are ignored there.
         */
        val MY_PERMISSIONS_REQUEST_LOCATION = 99
    }

    /**
     * Assigned only in onMapReady. The location callback and the permission result read it, and
     * both can only run after that assignment, because location updates are first requested from
     * onMapReady.
     */
    lateinit var mGoogleMap: GoogleMap
    internal var mFusedLocationClient: FusedLocationProviderClient? = null
    var mapFrag: SupportMapFragment? = null
    /**
     * Built in onMapReady, after mGoogleMap is set, so a request that has been initialised also
     * means the map is ready. onResume relies on this when it checks isInitialized.
     */
    lateinit var mLocationRequest: LocationRequest
    var mLastLocation: Location? = null
    internal var mCurrLocationMarker: Marker? = null
    /** The incident's marker, kept apart from the "You" marker in mCurrLocationMarker. */
    internal var incidentMarker: Marker? = null
    var client: OkHttpClient? = null
    var connectionRequest: Request? = null
    var webSocket: WebSocket? = null
    var wsl: WebSocketListener? = null
    var idToken = ""
    var name: String? = ""
    val userList: ArrayList<User>? = null
    var volunteernameTv: TextView? = null
    var volunteerDesc: TextView? = null
    var phoneNumber: String? = ""
    var menu: Menu? = null
    var apiService: AlertVoiceApiService? = null
    var headerView: View? = null
    var nvhUserName: TextView? = null
    var nvhPhoneNumber: TextView? = null
    var nvhUserIcon: ImageView? = null
    var nvhUserText: TextView? = null
    var nvhUserDetails: RelativeLayout? = null
    var settingsDrawerLayout: DrawerLayout? = null
    var callBtn: Button? = null
    var hamburgerBtn: Button? = null
    var navigateBtn: Button? = null
    var navView: NavigationView? = null
    var volunteerLayout: RelativeLayout? = null
    var closeIncident: TextView? = null
    var progressBar: ProgressBar? = null
    var createdIncidents: MenuItem? = null
    var respondedIncidents: MenuItem? = null
    var needHelp: MenuItem? = null
    var closingQues: ArrayList<ClosingQues> = arrayListOf()
    var user: String? = null
    var userObj: User? = null
    var prefs: SharedPreferences? = null
    /**
     * Read from preferences with a default of 0, so a missing key gives incident 0 rather than
     * null.
     */
    var incidentId: Int? = null
    var masterUser: User? = null
    var isMaster = false
    var isCreator = false
    var appBackgrounded = false
    val gson = Gson()
    /**
     * Receives fused location batches on the main looper passed at registration. Each non-empty
     * batch redraws the user's marker and then re-places the incident marker, so the camera ends
     * on the incident whenever its stored coordinates parse.
     */
    internal var mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val locationList = locationResult.locations
            if (locationList.isNotEmpty()) {
                // Only the last fix of a batch is used; fused results are ordered oldest to
                // newest.
                val location = locationList[locationList.size - 1]
                Log.i("VolunteerActivity", "Location: " + location.latitude + " " + location.longitude)
                mLastLocation = location
                // This removes the last fix's "You" marker; placeIncidentLocationMarker keeps the
                // incident marker apart.
                mCurrLocationMarker?.remove()

                // The raw-resource map style is applied again on every fix, not once when the map
                // is ready.
                mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this@VolunteerActivity, R.raw.map_style))
                val latLng = LatLng(location.latitude, location.longitude)

                val markerOptions = MarkerOptions()
                markerOptions.position(latLng)
                markerOptions.title("You")
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.purple_marker_icon))
                mCurrLocationMarker = mGoogleMap.addMarker(markerOptions)
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                // moveCamera jumps to the point and animateCamera then eases to zoom level 13
                // around it.
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
                // getString falls back to "", so a missing key reaches placeIncidentLocationMarker
                // as an empty string, which fails to parse and places no marker. prefs is set in
                // onCreate before the map is requested, which is what the !! below depends on.
                val incidentCoordinateLat = prefs?.getString("incidentLat", "")
                val incidentCoordinateLong = prefs?.getString("incidentLong", "")
                Log.d("incident coords", incidentCoordinateLat + incidentCoordinateLong)
                placeIncidentLocationMarker(incidentCoordinateLat!!, incidentCoordinateLong!!)
            }
        }
    }
    var registrationToken: String? = ""
    var closureReportQues: java.util.ArrayList<ConfigurationClosureReportQuestion> = arrayListOf()
    var cancellationQues: java.util.ArrayList<ConfigurationCancellingReason> = arrayListOf()
    var scheduler: ScheduledExecutorService?=null
    public override fun onPause() {
        super.onPause()
        //stop location updates when Activity is no longer active
        if (mFusedLocationClient != null) {
            // Removing the callback here pairs with the requests made in onMapReady, onResume and
            // onRequestPermissionsResult, which all register this same object.
            mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
        }
    }

    /**
     * Updates stopped in onPause start again once onMapReady has set up the request.
     */
    public override fun onResume() {
        super.onResume()
        // The permission is checked again because it may have been revoked while the screen was
        // paused; on the first start this check is false until onMapReady has run.
        if (::mLocationRequest.isInitialized && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
        }
    }

    /**
     * A destroyed screen stops observing the process lifecycle and closes its incident socket.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addObserver at the start of onCreate, which runs in both the online and
        // offline paths.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        // Code 1000 is the normal-closure status of the WebSocket protocol. Only the socket held
        // in the webSocket field is closed.
        webSocket?.close(1000, "Closing from volunteer")
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap

        mLocationRequest = LocationRequest()
        // Intervals are in milliseconds, so both the normal and fastest intervals are two minutes,
        // and the balanced-power priority favours battery over precision.
        mLocationRequest.interval = 120000
        mLocationRequest.fastestInterval = 120000
        mLocationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        // Below Android M, location permission is granted at install time, so updates start
        // without a runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
                // The blue my-location layer requires the location permission, so it is only
                // enabled on paths where the permission is held.
                mGoogleMap.isMyLocationEnabled = true
            } else {
                // Without the permission, no updates are requested here; they start only if
                // onRequestPermissionsResult later sees a grant.
                checkLocationPermission()
            }
        } else {
            mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
            mGoogleMap.isMyLocationEnabled = true
        }
    }

    /**
     * Draws the same "You" marker and camera moves as mLocationCallback, but leaves the map style
     * and incident marker untouched.
     */
    override fun onLocationChanged(location: Location) {
        mLastLocation = location
        mCurrLocationMarker?.remove()

        val latLng = LatLng(location.latitude, location.longitude)

        val markerOptions = MarkerOptions()
        markerOptions.position(latLng)
        markerOptions.title("You")
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.purple_marker_icon))
        mCurrLocationMarker = mGoogleMap.addMarker(markerOptions)
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        when (requestCode) {
            // grantResults is empty when the permission dialog is interrupted, so the emptiness
            // check routes that case to the denied branch.
            MY_PERMISSIONS_REQUEST_LOCATION -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // mLocationRequest and mGoogleMap are both set here, because the request that
                    // leads to this result is made only from onMapReady.
                    mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
                    mGoogleMap.isMyLocationEnabled = true
                }
            } else {
                // On denial, no location updates are registered, so neither marker is drawn by the
                // location path.
                Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Asks for fine location, first showing an explanation dialog when the system reports that a
     * rationale is due; the outcome arrives asynchronously in onRequestPermissionsResult.
     */
    private fun checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                AlertDialog.Builder(this)
                    .setTitle("Location Permission Needed")
                    .setMessage("This app needs the Location permission, please accept to use location functionality")
                    .setPositiveButton(
                        "OK"
                    ) { dialogInterface, i ->
                        //Prompt the user once explanation has been shown
                        ActivityCompat.requestPermissions(
                            this@VolunteerActivity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            MapActivity.MY_PERMISSIONS_REQUEST_LOCATION
                        )
                    }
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

    @ExperimentalStdlibApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the connectivity check so that onDestroy's removeObserver always has a
        // matching registration.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this);
        if (Util.isOnline(applicationContext)) {
            setContentView(R.layout.activity_volunteer)
            apiService = ApiUtils.apiService
            prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            user = prefs?.getString("userData", "")
            // Gson returns null for an empty string, so a missing "userData" gives a null userObj.
            // Later steps in this branch dereference it with !!, so a stored user record is a
            // precondition of this screen.
            userObj = gson.fromJson(user, User::class.java)
            // The token is sent with the profile image and incident requests below.
            idToken = prefs?.getString("idToken", "")!!
            name = prefs?.getString("userName", "")
            settingsDrawerLayout = findViewById(R.id.settingDrawerLayout)
            hamburgerBtn = findViewById(R.id.hamburgerBtn)
            // Toggles the drawer on the left edge: it opens when closed and closes when open.
            hamburgerBtn?.setOnClickListener { if (!settingsDrawerLayout?.isDrawerOpen(Gravity.LEFT)!!) settingsDrawerLayout?.openDrawer(
                Gravity.LEFT
            ) else settingsDrawerLayout?.closeDrawer(Gravity.LEFT) }

            phoneNumber = prefs?.getString("phoneNumber", "")
            navView = findViewById(R.id.nav_view)
            navView?.setNavigationItemSelectedListener(this)
            menu = navView?.getMenu()
            createdIncidents = menu?.findItem(R.id.createdIncidents)
            respondedIncidents = menu?.findItem(R.id.respondedIncidents)
            needHelp = menu?.findItem(R.id.needHelp)

            val profileType = userObj?.userProfileType?.profileType?.type
            // Plain "User" profiles lose the responded-incidents entry, and the created-incidents
            // entry is retitled with the alerts string.
            if (profileType == "User") {
                respondedIncidents?.setVisible(false)
                createdIncidents?.setTitle(getString(R.string.alerts))
            }
            headerView = navView?.getHeaderView(0)
            nvhUserDetails = headerView?.findViewById(R.id.nvhUserDetails)
            nvhPhoneNumber = headerView?.findViewById(R.id.nvhPhoneNumber)
            nvhUserName = headerView?.findViewById(R.id.nvhUserName)

            nvhUserName?.setText(name)
            nvhPhoneNumber?.setText(phoneNumber)

            nvhUserIcon = headerView?.findViewById(R.id.nvhUserIcon)
            nvhUserText = headerView?.findViewById(R.id.nvhUserText)
            nvhUserDetails?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val intent = Intent(this@VolunteerActivity, ProfileActivity::class.java)
                    this@VolunteerActivity.startActivity(intent)
                }
            })
            // Splitting on single spaces means "Alpha  Beta" (two spaces) gives ["Alpha", "",
            // "Beta"]. The empty second part sends it to the else branch, giving "Al".
            val userNameArr = userObj?.userName?.split(" ")
            var userTitle = ""
            // Builds initials, e.g. "Alpha Beta" gives "AB" and "Alpha" gives "Al"; a
            // one-character single name gives that character.
            if (userNameArr!!.size > 1 && userNameArr[1] != "") {
                userTitle = userNameArr[0].take(1) + userNameArr[1].take(1)
            } else {
                userTitle = userNameArr[0].take(2)
            }
            nvhUserText?.setText(userTitle)
            // The image loads asynchronously; the initials set above stay visible unless the
            // download succeeds.
            getProfileImage()
            val userType = userObj?.userStatus?.userStatus?.status
            // Any status other than REGISTERED, including a null one, hides the need-help entry.
            if (userType != "REGISTERED") {
                needHelp?.setVisible(false)
            }
            // The fused client is created before getMapAsync, so onMapReady can use it to request
            // updates.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            mapFrag = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
            mapFrag?.getMapAsync(this)

            callBtn = findViewById<Button>(R.id.callBtn)
            callBtn?.setOnClickListener() {
                // ACTION_DIAL only opens the dialer with the number filled in; it places no call
                // and needs no call permission.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "108"))
                this@VolunteerActivity.startActivity(intent)
            }

            progressBar = findViewById(R.id.volunteerProgressBar)
            registrationToken = prefs?.getString("registrationToken", "")
            val closureReportQuesObj = prefs?.getString("closureReportQuestionObj", "")
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds the
            // question objects rather than plain maps.
            val closureReportQuesType = object : TypeToken<ArrayList<ConfigurationClosureReportQuestion>>() {}.type
            // Both keys are expected to hold JSON arrays. An empty stored value parses to null,
            // which stands for an empty list.
            closureReportQues = gson.fromJson(closureReportQuesObj, closureReportQuesType) ?: arrayListOf()
            val cancellingReasonObj = prefs?.getString("cancellingReasonObj", "")
            val cancellingReasonType = object : TypeToken<ArrayList<ConfigurationCancellingReason>>() {}.type
            cancellationQues = gson.fromJson(cancellingReasonObj, cancellingReasonType) ?: arrayListOf()
            incidentId = prefs?.getInt("incidentId", 0)
            // Writing the value back makes the key present afterwards; when it was missing, 0 is
            // stored.
            prefs?.edit()?.let {
                it.putInt("incidentId", incidentId!!).apply()
            }
            closeIncident = findViewById(R.id.closeIncident)
            navigateBtn = findViewById(R.id.navigateBtn)
            volunteerLayout = findViewById(R.id.volunteerMapActionContainer)

            volunteernameTv = findViewById(R.id.volunteerUsername)
            volunteerDesc = findViewById(R.id.volunteerDescription)
            volunteernameTv?.setText("Hey " + name)
            volunteerDesc?.setText(getString(R.string.alertId_text) + incidentId)
            // The chat-initialisation message carries the incident id, the sender id and the full
            // user object; incidentSocketReq serialises it and hands it to the socket listener.
            val openIncidentReq = IncidentCreateChatRequest()
            openIncidentReq.action = "initializechat"
            val data = Data()
            data.incidentId = incidentId.toString()
            data.senderId = userObj?.id.toString()
            data.user = userObj!!
            openIncidentReq.data = data
            incidentSocketReq(openIncidentReq)
            // Both ids are passed on so IncidentByIdCallback can relate the fetched incident to
            // the current user.
            getIncidentById(incidentId!!, userObj?.id!!)
            // These checks only log the stored coordinates; the marker itself is placed from the
            // location callback.
            if (prefs?.contains("incidentLat")!!) {
                if (prefs?.contains("incidentLong")!!) {
                    val incidentCoordinateLat = prefs?.getString("incidentLat", "")
                    val incidentCoordinateLong = prefs?.getString("incidentLong", "")
                    Log.d("incident coords", incidentCoordinateLat + incidentCoordinateLong)
                }
            }
            val chatBtn = findViewById<Button>(R.id.volunteerChatBtn)
            chatBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(this@VolunteerActivity, ChatActivity::class.java)
                    this@VolunteerActivity.startActivity(intent)
                }
            })

            // The "Closed" status object is built once here and captured by the close button's
            // click listener.
            val currentStatus = IncidentStatus()
            currentStatus.incidentId = incidentId!!
            currentStatus.status = "Closed"

            var closeIncidentReq = IncidentCreateChatRequest()
            closeIncidentReq.action = "sendmessage"
            var closeData = Data()
            closeData.eventType = "INCIDENT_CLOSE"
            closeData.incidentId = incidentId.toString()
            closeData.senderId = userObj?.id.toString()
            // A fresh random UUID gives the close message its own message id.
            val uid = UUID.randomUUID().toString()
            closeData.messageId = uid
            closeData.message = userObj?.userName + " has closed  the Incident #" + incidentId.toString()
            closeData.user = userObj!!
            closeIncidentReq.data = closeData

            closeIncident!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    closeIncident(currentStatus)
                }
            })
            navigateBtn!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Coordinates are read at click time, so the latest stored values are used.
                    // Missing keys give an empty "loc:," query.
                    val incidentCoordinateLat = prefs?.getString("incidentLat", "")
                    val incidentCoordinateLong = prefs?.getString("incidentLong", "")
                    val url =
                        ("http://maps.google.com/maps?q=loc:$incidentCoordinateLat,$incidentCoordinateLong (Incident Location)")
                    val launchMap = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(launchMap)
                }
            })
        } else {
            // Offline, the content view is never set and none of the fields above are initialised.
            // This is why onResume guards on mLocationRequest.isInitialized.
            val alertDialog = AlertDialog.Builder(this@VolunteerActivity)
            alertDialog.setTitle("No internet Connection")
            alertDialog.setMessage("Please turn on internet connection to continue!")
            alertDialog.setPositiveButton("TURN ON",
                DialogInterface.OnClickListener { dialog, which ->
                    val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                    this@VolunteerActivity.startActivity(intent)
                })

            val mDialog = alertDialog.create()
            mDialog.show()
            // The dialog can be left only through its button, which opens the wireless settings
            // screen.
            mDialog.setCanceledOnTouchOutside(false)
            mDialog.setCancelable(false)
        }
    }

    /**
     * Downloads the user's profile picture and shows it circle-cropped in the drawer header. The
     * object path is id/dpUuid-dpFileName; for example, id 7, uuid "u1" and file "a.png" give
     * "7/u1-a.png". The bucket name is appended to the base URL from BuildConfig.
     */
    private fun getProfileImage() {
        val bucketName = userObj?.dpBucketName
        val objectName =
            userObj?.id.toString() + "/" + userObj?.dpUuid + "-" + userObj?.dpFileName
        val url = BuildConfig.PROFILE_IMG_URL + bucketName
        val call = apiService?.getProfileImg(url, objectName, idToken,"image/png")

        call?.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                val rBody = response.body()
                // On a successful response the stream is decoded and the initials are hidden. On
                // an HTTP error the initials are shown, and on a transport failure they are left
                // as they were.
                if (response.isSuccessful) {
                    val bmp = BitmapFactory.decodeStream(rBody?.byteStream())
                    nvhUserText?.visibility = View.INVISIBLE
                    // Glide is bound to the application context, so the load is not cancelled with
                    // this activity's lifecycle.
                    Glide.with(applicationContext)
                        .asBitmap()
                        .load(bmp)
                        .apply(RequestOptions.circleCropTransform())
                        .into(nvhUserIcon!!)
                } else {
                    nvhUserText?.visibility = View.VISIBLE
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.e("error:", t.toString())
            }
        })
    }

    /**
     * Each call builds a new OkHttpClient and socket to BuildConfig.SOCKET_URL and replaces the
     * webSocket field. The request JSON goes to IncidentSocketListener, which also receives this
     * activity.
     */
    fun incidentSocketReq(closeIncidentRequest: IncidentCreateChatRequest) {
        val jsonClose = gson.toJson(closeIncidentRequest)
        Log.d("socket req", jsonClose)
        client = OkHttpClient().newBuilder().build()
        connectionRequest =
            Request.Builder().url(BuildConfig.SOCKET_URL).build()
        wsl = IncidentSocketListener(this,jsonClose)
        webSocket = client!!.newWebSocket(connectionRequest!!, wsl!!)
    }

    /**
     * Coordinates that do not parse, such as the empty ones stored before the incident's place is
     * known, place no marker.
     */
    fun placeIncidentLocationMarker(incidentLat: String, incidentLong: String) {
        try {
            var incidentLatitude= incidentLat.toDouble();
            var incidentLongitude= incidentLong.toDouble();
            val latLng = LatLng(incidentLatitude, incidentLongitude)

            val markerOptions = MarkerOptions()
            markerOptions.position(latLng)
            markerOptions.title("Incident Location")
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.green_marker_icon))
            // The incident marker replaces the last one and leaves the "You" marker in
            // mCurrLocationMarker to the next location update.
            incidentMarker?.remove()
            incidentMarker = mGoogleMap.addMarker(markerOptions)
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
        } catch (e: NumberFormatException) {
            Log.d("Exception", e.toString())
        }
    }

    /**
     * Lists the closing questions' texts in the order they appear in closingQues at the moment of
     * the click. CloseIncidentDialogListener receives the same list and the Closed status, so a
     * tapped index maps to the matching text.
     */
    fun closeIncident(closeIncidentReq: IncidentStatus) {
        var arrList = mutableListOf<String>()
        val builder = AlertDialog.Builder(this)
        for (ques in closingQues) {
            // If closingQues is empty, the dialog shows only its title.
            arrList.add(ques.closingQuestion.question)
        }
        builder.setTitle("Reason for Closing")
        builder.setItems(arrList.toTypedArray(), CloseIncidentDialogListener(this, arrList,closeIncidentReq))
        val dialog = builder.create()
        dialog.show()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
    }

    /**
     * Returning true for every item makes the drawer show the tapped item as selected. Only home
     * closes the drawer; the incident entries open IncidentActivity with an "include" extra of
     * "all" or "accepted".
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.home -> {
                settingsDrawerLayout?.closeDrawer(GravityCompat.START)
            }
            R.id.createdIncidents -> {
                val intent = Intent(this, IncidentActivity::class.java)
                intent.putExtra("include", "all")
                startActivity(intent)
            }
            R.id.respondedIncidents -> {
                val intent = Intent(this, IncidentActivity::class.java)
                intent.putExtra("include", "accepted")
                startActivity(intent)
            }
            R.id.inviteFriends -> {
                // Opens the system share chooser with a plain-text message and the app name as the
                // subject.
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Hey"
                )
                startActivity(Intent.createChooser(sendIntent, "Share"))
            }
            else -> {
                Log.d("Entry", "else")
            }
        }
        return true
    }

    @ExperimentalStdlibApi
    fun getIncidentById(incidentId: Int, currentUserId: Int) {
        val callIncidentFetchById = apiService?.getIncidentsById(incidentId, idToken)
        callIncidentFetchById?.enqueue(IncidentByIdCallback(this,currentUserId,incidentId))
    }
    @ExperimentalStdlibApi
    override fun onBackPressed() {
    }


}
