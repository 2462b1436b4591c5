/*
 * Runs the app's main map screen. Logged-out users are sent to registration and offline users get
 * a prompt for wireless settings; everyone else gets a screen built from the stored user and from
 * the incident that preferences or a launching notification name. Fused location updates feed
 * sendLastKnownLocation, whose server reply refreshes the responder count, the mute buttons, the
 * nearby voice markers and the stored cancelling, closing and closure-report questions.
 * checkIncidentStatus reads the stored incident's status and the user's role in it, then shows the
 * raise-alert panel, offers a new-incident dialog or starts a chat or responder screen. Raising an
 * alert loads alert types and languages, then runs a countdown that either finishes into output or
 * is cancelled into a reason dialog. Shared preferences carry the incident id, the timeout and the
 * start stamp between these steps, and most views and user fields are set in createAlertActivity,
 * which the other methods therefore rely on.
 */
package com.elririo.voice.map

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elririo.voice.ChatActivity
import com.elririo.voice.BuildConfig
import com.elririo.voice.R
import com.elririo.voice.about.AboutActivity
import com.elririo.voice.incident.IncidentActivity
import com.elririo.voice.interfaces.AlertVoiceApiService
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.interfaces.TokenAuthenticator
import com.elririo.voice.models.AlertData
import com.elririo.voice.models.CheckCallRequest
import com.elririo.voice.models.CheckCallRespose
import com.elririo.voice.models.Configuration
import com.elririo.voice.models.ConfigurationCancellingReason
import com.elririo.voice.models.ConfigurationClosingQuestion
import com.elririo.voice.models.ConfigurationClosureReportQuestion
import com.elririo.voice.models.IncidentDatas
import com.elririo.voice.models.IncidentRequestByType
import com.elririo.voice.models.IncidentStatus
import com.elririo.voice.models.IncidentType
import com.elririo.voice.models.Language
import com.elririo.voice.models.LanguageData
import com.elririo.voice.models.SessionManager
import com.elririo.voice.models.User
import com.elririo.voice.profile.ProfileActivity
import com.elririo.voice.registration.LoginActivity
import com.elririo.voice.registration.RegistrationActivity
import com.elririo.voice.util.Util
import com.elririo.voice.volunteer.CommonVoiceActivity
import com.elririo.voice.volunteer.VolunteerActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The screen receives the map through OnMapReadyCallback and menu taps from the drawer through the
 * navigation listener. Registered as a LifecycleObserver on the process owner, it also hears when
 * the whole app starts and stops, not only when this activity does.
 */
class MapActivity : AppCompatActivity(), OnMapReadyCallback, LocationListener,
    NavigationView.OnNavigationItemSelectedListener, LifecycleObserver {

    companion object {
        /**
         * A single request code serves both the runtime permission request and the
         * location-settings resolution in enablegps, so onRequestPermissionsResult matches on this
         * one value.
         */
        val MY_PERMISSIONS_REQUEST_LOCATION: Int = 999
    }

    /**
     * Set only in onMapReady. Location updates are requested only there, after a permission grant,
     * or in onResume once mLocationRequest (also set in onMapReady) exists, so the marker and
     * camera code reached from those updates finds it initialised.
     */
    lateinit var mGoogleMap: GoogleMap
    var mLastLocation: Location? = null
    internal var mCurrLocationMarker: Marker? = null
    /**
     * This is lateinit rather than nullable, so onResume must test isInitialized before using it;
     * it is built in onMapReady.
     */
    lateinit var mLocationRequest: LocationRequest

    internal var mFusedLocationClient: FusedLocationProviderClient? = null

    var mapFrag: SupportMapFragment? = null

    var alertStaticData: AlertData? = null
    var alertLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null
    var timerProgressBar: ProgressBar? = null
    var raiseAlertLayout: RelativeLayout? = null
    var timerLayout: RelativeLayout? = null
    var raiseAlertBtn: Button? = null
    var prefs: SharedPreferences? = null
    var responderText: TextView? = null
    var cancelTimer: TextView? = null
    var blinkText: TextView? = null
    var closeAlert: TextView? = null
    /**
     * A count of seconds: startTimer multiplies it by 1000 for CountDownTimer and uses it as the
     * progress bar's maximum.
     */
    var timeoutValue: Int? = null
    /**
     * Filled from the stored "incidentId" when still null; a stored value of 0 stands for no
     * incident in showRaiseAlertView.
     */
    var incidentId: Int? = null
    /**
     * Read once per createAlertActivity, after any incident from the launching notification has
     * been written, and then passed with !! to the incident lookup in checkIncidentStatus.
     */
    var incidentIdfromPrefs: Int? = null
    var apiService: AlertVoiceApiService? = null
    var timerTextField: TextView? = null
    var secondsTextField: TextView? = null
    var timerDescText: TextView? = null
    var timer: CountDownTimer? = null
    var needHelpBtn: Button? = null
    var headerView: View? = null
    var nvhUserName: TextView? = null
    var nvhPhoneNumber: TextView? = null
    var nvhUserIcon: ImageView? = null
    var nvhUserText: TextView? = null
    var userText: TextView? = null
    var userIcon: ImageView? = null
    var nvhUserDetails: RelativeLayout? = null
    var settingsDrawerLayout: DrawerLayout? = null
    var session: SessionManager? = null
    var registrationToken: String? = ""
    /**
     * True only when the launching intent carried fromNotification=true. It switches
     * showNewIncidentAlert to the stored "notificationMsg" text and changes which screen
     * checkIncidentStatus opens.
     */
    var fromForeGroundNotification: Boolean = false
    var navView: NavigationView? = null
    var userData: User? = null
    var user: String? = null
    var username: String = ""
    var idToken: String = ""
    /**
     * Set on the process's ON_STOP and never reset in this class, so after the first time the app
     * is backgrounded, each return rebuilds the screen through createAlertActivity.
     */
    var appBackgrounded: Boolean = false
    var selectedAlertData: IncidentType? = null
    var userDescTv: TextView? = null
    var userDesc: String = ""
    var configurationId: Int = 1
    /**
     * Set when the stored incident is Published and this user created it; showRaiseAlertView then
     * resumes the saved countdown instead of waiting for a new alert.
     */
    var isPublished: Boolean = false
    val gson = Gson()
    var name: String? = ""
    var phoneNumber: String? = ""
    var menu: Menu? = null
    var createdIncidents: MenuItem? = null
    var respondedIncidents: MenuItem? = null
    var needHelp: MenuItem? = null
    var volunteerEventType: String? = null
    /**
     * Replaced by the list object from each successful location report, so stopTimer builds its
     * reason dialog from the newest configuration the server returned.
     */
    var cancellationQues = ArrayList<ConfigurationCancellingReason>()
    /**
     * Unlike the cancelling reasons, the closing and closure-report lists keep their own objects
     * and are cleared and refilled on each report.
     */
    var closingQues = ArrayList<ConfigurationClosingQuestion>()
    var closureReportQues = ArrayList<ConfigurationClosureReportQuestion>()
    var snoozeNotificationBtn: Button? = null
    var inactiveNotificationBtn: Button? = null
    /**
     * Keys are hours except 1, which sendPreferredNotificationOption sends as 24. The snooze popup
     * finds a key by comparing the tapped menu title with these values, so the menu's titles must
     * match them exactly; if none matches, first() throws NoSuchElementException.
     */
    val snoozeTimeMap = mapOf<Int, String>(4 to "4 hours", 8 to "8 hours", 1 to "1 Day")
    var client: OkHttpClient? = null
    var connectionRequest: Request? = null
    var wsl: WebSocketListener? = null
    var webSocket: WebSocket? = null
    var hamburgerBtn: Button? = null
    var callBtn: Button? = null
    /**
     * The display names here and the Language objects in languageData are filled in the same
     * order, so the index the user picks in the language dialog selects the matching language id.
     */
    val languageList = ArrayList<String>()
    val languageData = ArrayList<Language>()
    /**
     * Only one thread runs the periodic task, so two runs never overlap; a run that lasts longer
     * than the period just delays the next one.
     */
    var scheduler: ScheduledExecutorService? = null
    /** The nearby voices' markers of the last location report. */
    val voiceMarkers = ArrayList<Marker>()

    /**
     * Stores the newest fix in preferences and reports it to the server. Volunteers report only
     * once their status is APPROVED, while every other profile type, including a missing one,
     * always reports.
     */
    internal var mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val locationList = locationResult.locations
            // Fused results can carry several fixes in time order; an empty batch is skipped so no
            // index is read from it.
            if (locationList.size > 0) {
                //The last location in the list is the newest
                val location = locationList[locationList.size - 1]

                var lat1 = location.latitude.toString()
                var lng1 = location.longitude.toString()
                // Both coordinates are kept as decimal strings, the same form
                // sendLastKnownLocation puts in its request.
                prefs?.edit()?.putString("updatedLatitude", lat1)?.apply()
                prefs?.edit()?.putString("updatedLongitude", lng1)?.apply()
                var userType = userData?.userProfileType?.profileType?.type
                // A null profile type is not "Volunteer", so a user whose profile never loaded
                // still sends locations through the else branch.
                if (userType == "Volunteer") {
                    var userStatus = userData?.userStatus?.userStatus?.status
                    if (userStatus == "APPROVED") {
                        sendLastKnownLocation(lat1, lng1)
                    }
                } else {
                    sendLastKnownLocation(lat1, lng1)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lifecycleOwner = ProcessLifecycleOwner.get()
        // Offline launches get only the blocking dialog below: no layout, session, observer or
        // periodic task is set up for them.
        if (Util.isOnline(applicationContext)) {
            prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            TokenAuthenticator.setContext(applicationContext)

            // The !! holds because prefs was assigned just above; a missing key reads as false,
            // which means not logged in.
            val isReg: Boolean = prefs?.getBoolean("isLoggedIn", false)!!
            // Only the registration screen is started here, so this path also sets no layout and
            // no observer.
            if (isReg == false) {
                var intent = Intent(this@MapActivity, RegistrationActivity::class.java)
                startActivity(intent)
            } else {
                // Every view lookup later in this class depends on this layout being set first.
                setContentView(R.layout.activity_main)
                session = SessionManager(applicationContext)
                apiService = ApiUtils.apiService
                // ProcessLifecycleOwner reports start and stop for the whole app, not for this
                // activity. Only the screen set up here observes it, so a return from background
                // never rebuilds an offline or logged-out screen. Adding the observer replays
                // ON_START if the process is already started. appBackgrounded is still false at
                // that point, so createAlertActivity runs only on a return from background.
                lifecycleOwner.lifecycle.addObserver(this)

                scheduler =
                    Executors.newSingleThreadScheduledExecutor()
                // The first run is immediate and later runs follow every 50 minutes. They run on
                // the executor's own thread, not the main thread; onDestroy shuts it down.
                scheduler?.scheduleAtFixedRate(OnCreateTask(this), 0, 50, TimeUnit.MINUTES)
            }
        } else {
            // The dialog has one button, which opens the system wireless settings with request
            // code 0; it can't be dismissed by touch or back.
            var builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("No internet Connection")
            builder.setMessage("Please turn on internet connection to continue!")
            builder.setPositiveButton(
                "TURN ON",
                DialogInterface.OnClickListener { dialog, which ->
                    val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                    this.startActivityForResult(intent, 0)
                })

            var alertDialog: AlertDialog = builder.create()
            alertDialog.show()
            // Both settings are applied after show, so for the short moment before them the dialog
            // still accepts dismissal.
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.setCancelable(false)
        }
    }

    /**
     * Builds the screen for a logged-in user. It starts the async map load, reads the token and
     * user JSON from preferences, saves any incident carried by the launching intent, and sets the
     * header texts, volunteer badge and need-help button. It then runs checkIncidentStatus,
     * getProfileImage and setNavigationViewDetails in that order, and all three read userData and
     * idToken as set here.
     */
    fun createAlertActivity() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mapFrag = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFrag?.getMapAsync(this)

        // An empty token is sent unchanged to every API call that follows.
        idToken = prefs?.getString("idToken", "")!!
        var userDataJson = prefs?.getString("userData", "")!!
        // Gson returns null for an empty stored string, so a missing "userData" leaves userData
        // null; the null-safe reads below then see null everywhere.
        userData = gson.fromJson(userDataJson, User::class.java)

        if (intent.hasExtra("fromNotification")) {
            fromForeGroundNotification = intent.getBooleanExtra("fromNotification", false)
        }

        if (intent.extras != null) {
            val bundle = intent.extras!!

            for (key in bundle.keySet()) {
                var value = bundle.get(key)

            }
            // The incident extra is a JSON object with incidentId and location. Android's
            // getString returns the text of a nested object as well as of a string, so location
            // may arrive in either form as long as it holds latitude and longitude. A missing key
            // throws JSONException.
            if (intent.hasExtra("incident")) {
                var incident = bundle.get("incident")!!
                var incidentJSONObject = JSONObject(incident.toString())
                var id = incidentJSONObject.getInt("incidentId")
                var locationJson = JSONObject(
                    incidentJSONObject.getString("location")
                )
                var incidentLatitude = locationJson.getString("latitude")
                var incidentLongitude = locationJson.getString("longitude")
                // Written before incidentIdfromPrefs is read below, so an incident from a
                // notification replaces any incident stored earlier.
                prefs?.edit()?.putInt("incidentId", id)?.apply()
                Log.d("incID", id.toString())
                prefs?.edit()?.putString("incidentLat", incidentLatitude)?.apply()
                prefs?.edit()?.putString("incidentLong", incidentLongitude)?.apply()
            }
        }
        // A missing key yields 0, and checkIncidentStatus still asks the server for that id.
        incidentIdfromPrefs = prefs?.getInt("incidentId", 0)

        registrationToken = prefs?.getString("registrationToken", "")

        name = userData?.userName
        phoneNumber = userData?.phoneNumber


        var nameTv: TextView? = findViewById(R.id.username)
        nameTv?.text = "Hey " + name

        userDescTv = findViewById(R.id.description)
        userDescTv?.text = phoneNumber

        var voiceBadge: TextView = findViewById(R.id.voiceBadge)
        var userStatus = userData?.userStatus?.userStatus?.status
        var userType = userData?.userProfileType?.profileType?.type

        // An APPROVED volunteer only has the badge made visible. A volunteer who is
        // WAITING_FOR_APPROVAL or ON_HOLD gets it moved under the description, with the separator
        // moved under the badge, a lavender background and the waiting text. Every other user
        // leaves the badge as the layout defines it.
        if (userType == "Volunteer" && userStatus == "APPROVED") {
            voiceBadge.visibility = View.VISIBLE
        } else if (userType == "Volunteer" && (userStatus == "WAITING_FOR_APPROVAL" || userStatus == "ON_HOLD")) {
            voiceBadge.visibility = View.VISIBLE
            var waitingApprovalParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            waitingApprovalParams.addRule(RelativeLayout.BELOW, R.id.description)
            // setMargins takes pixels, so these gaps are 10 and 20 px whatever the screen density.
            waitingApprovalParams.setMargins(0, 10, 0, 0)
            voiceBadge.layoutParams = waitingApprovalParams

            var separator: View = findViewById(R.id.separator)

            // This converts 1 dp to pixels for the separator's height; at a density of 2.75 it
            // gives 2.75, which toInt truncates to 2 px.
            val px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics
            )
            var separatorParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                px.toInt()
            )
            separatorParams.addRule(RelativeLayout.BELOW, R.id.voiceBadge)
            separatorParams.setMargins(0, 20, 0, 0)
            separator.layoutParams = separatorParams
            voiceBadge.background = ContextCompat.getDrawable(this, R.drawable.rounded_text_view_lavender)
            voiceBadge.text = this.getString(R.string.waiting_for_approval)

            voiceBadge.typeface = Typeface.DEFAULT_BOLD
            voiceBadge.isAllCaps = true
        }

        needHelpBtn = findViewById(R.id.needHelpBtn)
        // Any user with status APPROVED, whatever the type, gets a plain NeedHelp launch. Everyone
        // else sees the registration label, and their launch carries the status, the user id and
        // fromVoiceRegistration=true.
        if (userStatus == "APPROVED") {
            needHelpBtn?.setOnClickListener {
                var needHelpIntent = Intent(this, NeedHelp::class.java)
                startActivity(needHelpIntent)
            }

            needHelp?.isVisible = false
        } else {
            needHelpBtn?.text = getString(R.string.voice_register)
            needHelpBtn?.setOnClickListener {
                var needHelpIntent = Intent(this, NeedHelp::class.java)
                var userStatus = userData?.userStatus?.userStatus?.status
                needHelpIntent.putExtra("userStatus", userStatus)
                needHelpIntent.putExtra("userId", userData?.id)
                needHelpIntent.putExtra("fromVoiceRegistration", true)
                startActivity(needHelpIntent)
            }

            needHelp?.isVisible = true
            respondedIncidents?.isVisible = false
        }

        raiseAlertLayout = findViewById(R.id.mapActionContainer)
        timerLayout = findViewById(R.id.timerContainer)
        progressBar = findViewById(R.id.progressBar)

        // The incident check and the image request both go out asynchronously before the drawer is
        // wired, so either callback may find the drawer's header views not yet looked up.
        checkIncidentStatus()
        getProfileImage()
        setNavigationViewDetails()
    }

    /**
     * Wires the drawer toggle, the snooze and unmute buttons, and the navigation menu items. It
     * also fills the drawer header and the on-map avatar with the user's initials, name and phone
     * number.
     */
    private fun setNavigationViewDetails() {
        settingsDrawerLayout = findViewById(R.id.settingDrawerLayout)
        hamburgerBtn = findViewById(R.id.hamburgerBtn)

        snoozeNotificationBtn = findViewById(R.id.snoozeNotificationBtn)
        inactiveNotificationBtn = findViewById(R.id.inactiveNotificationBtn)

        hamburgerBtn?.setOnClickListener {
            // The toggle opens or closes the drawer from the left edge only.
            if (!settingsDrawerLayout?.isDrawerOpen(Gravity.LEFT)!!)
                settingsDrawerLayout?.openDrawer(Gravity.LEFT)
            else settingsDrawerLayout?.closeDrawer(Gravity.LEFT)
        }

        snoozeNotificationBtn?.setOnClickListener {
            var popup = PopupMenu(this, it)
            popup.menuInflater.inflate(R.menu.snooze_time_menu, popup.menu)

            popup.setOnMenuItemClickListener { item ->
                var key = snoozeTimeMap.filterValues { item.title.toString() == it }.keys.first()
                sendPreferredNotificationOption(key)
                true
            }
            popup.show()
        }

        inactiveNotificationBtn?.setOnClickListener {
            // Sends -1 as the hours value; the 1-to-24 rule doesn't touch it, and the reply's
            // isMuted decides which button is shown next.
            sendPreferredNotificationOption(-1)
        }

        navView = findViewById(R.id.nav_view)
        navView?.setNavigationItemSelectedListener(this)

        menu = navView?.menu
        createdIncidents = menu?.findItem(R.id.createdIncidents)
        respondedIncidents = menu?.findItem(R.id.respondedIncidents)
        needHelp = menu?.findItem(R.id.needHelp)

        // The name may still be blank here if this runs before createAlertActivity has set it from
        // userData.
        if (name.isNullOrBlank()) {
            name = userData?.userName
        }
        val userTypeNVH = userData?.userProfileType?.profileType?.type

        // Plain users have no responded list, and their created list is titled as alerts.
        if (userTypeNVH == "User") {
            respondedIncidents?.isVisible = false
            createdIncidents?.title = getString(R.string.alerts)
        }

        // Index 0 is the first header view of the navigation view; the header fields below are
        // looked up inside it.
        headerView = navView?.getHeaderView(0)
        userText = findViewById(R.id.userText)
        userIcon = findViewById(R.id.userIcon)
        nvhUserIcon = headerView?.findViewById(R.id.nvhUserIcon)
        nvhUserText = headerView?.findViewById(R.id.nvhUserText)

        // Initials come from the first two space-separated words: "Ab Cd" gives "AC", and the
        // single word "Abc" gives "Ab". A double space leaves an empty second part, so "Ab  Cd"
        // also gives "Ab". A null name fails the !!; a shorter word gives what it has, so "A"
        // gives "A".
        val initials = name!!.split(" ")

        var initialText = ""
        if (initials.size > 1 && initials[1] != "") {
            initialText = initials[0].take(1) + initials[1].take(1)
        } else {
            initialText = initials[0].take(2)
        }
        nvhUserText?.text = initialText
        userText?.text = initialText
        nvhUserDetails = headerView?.findViewById(R.id.nvhUserDetails)
        nvhPhoneNumber = headerView?.findViewById(R.id.nvhPhoneNumber)
        nvhUserName = headerView?.findViewById(R.id.nvhUserName)
        nvhUserName?.text = name
        nvhPhoneNumber?.text = phoneNumber

        // Tapping the header's user details opens the profile screen.
        nvhUserDetails?.setOnClickListener {
            var profileIntent = Intent(this, ProfileActivity::class.java)
            startActivity(profileIntent)
        }
    }


    /**
     * Posts a mute period for the current user and shows the server's resulting mute state.
     * Example: key 8 sends {"hours":8}, key 1 sends {"hours":24}, and key -1 sends {"hours":-1}.
     * When the reply's isMuted is true the unmute button replaces the snooze button, and when it
     * is false the snooze button comes back.
     */
    fun sendPreferredNotificationOption(key: Int) {
        progressBar?.visibility = View.VISIBLE
        var preferredHours = key
        if (key == 1) {
            preferredHours = 24
        }

        var data: HashMap<String, Int> = HashMap()
        data.put("hours", preferredHours)

        // userData and its id must be loaded, or the !! throws before the request is queued.
        apiService!!.muteNotification(userData?.id!!, data, idToken).enqueue(object :
            Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar?.visibility = View.GONE
                Log.e("error:", t.toString())
                Toast.makeText(this@MapActivity, getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                var responseObject = response.body()
                if (response.isSuccessful) {
                    progressBar?.visibility = View.GONE
                    try {

                        // The body stream is read once here. A null or non-JSON body, or a missing
                        // isMuted, throws into the catch below, which only logs, so no toast is
                        // shown and the buttons stay as they were.
                        val mute = JSONObject(responseObject?.string()).getBoolean("isMuted")
                        if (mute) {
                            inactiveNotificationBtn?.visibility = View.VISIBLE
                            snoozeNotificationBtn?.visibility = View.GONE
                            Toast.makeText(
                                this@MapActivity,
                                "Your notifications have been muted",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            inactiveNotificationBtn?.visibility = View.GONE
                            snoozeNotificationBtn?.visibility = View.VISIBLE
                            Toast.makeText(
                                this@MapActivity,
                                "Your notifications have been unmuted",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        Log.d("exception", e.toString())
                    }

                } else {
                    progressBar?.visibility = View.GONE
                    try {
                        // The error body's message field is shown as a toast; a body without one
                        // is only logged.
                        var responseObject = response.errorBody()!!
                        var errorString = responseObject.string()
                        val jsonObject = JSONObject(errorString)
                        Log.d("error: ", jsonObject.toString())
                        progressBar?.visibility = View.GONE
                        Toast.makeText(this@MapActivity, jsonObject.getString("message")
                                , Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Log.d("exception", e.toString())
                    }
                }
            }
        })
    }

    /**
     * Loads the profile picture into both the drawer header and the on-map avatar. It prefers the
     * stored "userProfileData" user and falls back to userData. The object key takes the form
     * id/uuid-fileName: for id 7, uuid "u1" and file "a.png" it is "7/u1-a.png". The bucket name
     * is appended to the base URL.
     */
    private fun getProfileImage() {
        var profileImg: Call<ResponseBody>? = null
        try {
            progressBar?.visibility = View.VISIBLE
            var userProfile: String = prefs?.getString("userProfileData", "")!!
            var user = gson.fromJson(userProfile, User::class.java)

            var url: String? = null
            var key: String? = null
            var bucket: String? = null
            // The stored profile JSON is used when present; an empty string parses to null, which
            // selects the userData branch.
            if (user != null) {
                bucket = user.dpBucketName
                key = user.id.toString() + "/" + user.dpUuid + "-" + user.dpFileName
            } else {
                // With no bucket name on userData the !! throws; the catch at the end of this
                // method only logs it, and no request is sent.
                bucket = userData?.dpBucketName!!
                key = userData?.id.toString() + "/" + userData?.dpUuid + "-" + userData?.dpFileName
            }
            url = BuildConfig.PROFILE_IMG_URL +
                    bucket
            profileImg = apiService?.getProfileImg(url, key, idToken, "image/png")

            profileImg?.enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e("error:", t.toString())
                    progressBar?.visibility = View.GONE
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    progressBar?.visibility = View.GONE
                    var responseObject = response.body()
                    // On success the image replaces the initials in both places, each cropped to a
                    // circle. On an error response the initials are shown instead; a network
                    // failure changes neither.
                    if (response.isSuccessful) {
                        val inputStream = responseObject?.byteStream()
                        val bitmap = BitmapFactory.decodeStream(inputStream)
                        nvhUserText?.visibility = View.INVISIBLE
                        Glide.with(this@MapActivity.applicationContext).asBitmap().load(bitmap)
                            .apply(RequestOptions.circleCropTransform()).into(nvhUserIcon!!)
                        userText?.visibility = View.INVISIBLE
                        Glide.with(this@MapActivity.applicationContext).asBitmap().load(bitmap)
                            .apply(RequestOptions.circleCropTransform()).into(userIcon!!)
                    } else {
                        Log.d("error: ", response.errorBody().toString())
                        nvhUserText?.visibility = View.VISIBLE
                        userText?.visibility = View.VISIBLE
                    }

                }
            })
        } catch (e: java.lang.Exception) {
            Log.d("exception in get img", e.toString())
        }
    }

    /**
     * Fetches the stored incident and chooses what the screen does from its status and from the
     * user's role: creator, notified voice or neither. Active and Published incidents lead to the
     * branches below. Closed, Cancelled, Time Out and Pending Closure Report show the raise-alert
     * panel. Any other status does nothing. The status comparisons are case-sensitive.
     */
    fun checkIncidentStatus() {
        // The !! requires createAlertActivity to have run; with no stored incident the id is 0 and
        // the server decides the answer.
        var call = apiService?.getIncidentsById(incidentIdfromPrefs!!, idToken)

        call?.enqueue(object : Callback<IncidentDatas> {
            override fun onFailure(call: Call<IncidentDatas>, t: Throwable) {
                // A network failure is only logged, so the screen shows neither the raise-alert
                // panel nor any other state.
                Log.e("error:", t.toString())
            }

            override fun onResponse(call: Call<IncidentDatas>, response: Response<IncidentDatas>) {
                var incidentJson = response.body()
                if (response.isSuccessful) {
                    // A successful body that carries an errorType is taken to mean there is no
                    // incident to follow, so the user can raise a new alert.
                    if (incidentJson?.errorType != null) {
                        showRaiseAlertView()
                    }else {
                        var status = incidentJson?.incidentStatus?.status
                        var loggedInUserId = userData?.id

                        var alerterId = incidentJson?.createdByUser?.id

                        // The creator is found by comparing ids; if both ids are null they still
                        // compare equal.
                        var isInitiator = loggedInUserId == alerterId

                        var isVoice = false
                        // Each notified voice whose user id matches the logged-in user marks this
                        // user as a voice. The list must be present, or the !! throws.
                        var notifiedVoices = incidentJson?.notifiedVoices!!
                        notifiedVoices.forEach { voice ->
                            if (voice.notifiedUser.id == userData?.id) {
                                isVoice = true
                            }
                        }
                        if (status.equals("Active", ignoreCase = false)
                            || status.equals("Published", ignoreCase = false)
                        ) {

                            // For a non-voice creator, Published sets isPublished and restores the
                            // countdown, while Active opens the follow-up screen unless the launch
                            // came from a foreground notification. For a non-voice user who didn't
                            // create the incident, Published also shows the panel, and then either
                            // status offers the new-incident dialog when there is a foreground
                            // notification or an incident extra.
                            if (!isVoice) {
                                if (isInitiator) {
                                    //Initiator
                                    if (status.equals("Published", ignoreCase = false)) {
                                        isPublished = true
                                        showRaiseAlertView()
                                    }
                                    if (status.equals("Active", ignoreCase = false)) {
                                        if (!fromForeGroundNotification) {
                                            if (intent.extras != null) {
                                                val bundle = intent.extras!!

                                                for (key in bundle.keySet()) {
                                                    var value = bundle.get(key)
                                                }
                                                // A messageType extra opens ChatActivity, once, in
                                                // place of the responder screen.
                                                if (bundle.get("messageType") != null) {
                                                    var intent =
                                                        Intent(this@MapActivity, ChatActivity::class.java)
                                                    intent.putExtra("fromChatNotification", true)
                                                    startActivity(intent)
                                                } else {
                                                    // The incident type selects the follow-up screen:
                                                    // medical_first_aid opens VolunteerActivity, and any
                                                    // other value, including null, opens
                                                    // CommonVoiceActivity. The same rule is repeated in
                                                    // each branch below.
                                                    if (incidentJson.incidentType?.incidentType?.type != "medical_first_aid") {
                                                        var commonVoiceIntent =
                                                            Intent(this@MapActivity, CommonVoiceActivity::class.java)
                                                        startActivity(commonVoiceIntent)
                                                    } else {
                                                        var volunteerActivity =
                                                            Intent(this@MapActivity, VolunteerActivity::class.java)
                                                        startActivity(volunteerActivity)
                                                    }
                                                }

                                            } else {
                                                if (incidentJson.incidentType?.incidentType?.type != "medical_first_aid") {
                                                    var commonVoiceIntent =
                                                        Intent(this@MapActivity, CommonVoiceActivity::class.java)
                                                    startActivity(commonVoiceIntent)
                                                } else {
                                                    var volunteerActivity =
                                                        Intent(this@MapActivity, VolunteerActivity::class.java)
                                                    startActivity(volunteerActivity)
                                                }
                                            }

                                        } else {
                                            Log.d("in", "else")
                                        }
                                    }
                                } else {
                                    if (status.equals("Published", ignoreCase = false)) {
                                        showRaiseAlertView()
                                    }


                                    // Without a foreground notification the dialog appears only
                                    // when the intent still carries the incident extra, which the
                                    // dialog's NO button removes, so a declined alert isn't
                                    // offered again on the next check.
                                    if (!fromForeGroundNotification) {
                                        if (intent.extras != null) {
                                            val bundle = intent.extras!!

                                            for (key in bundle.keySet()) {
                                                var value = bundle.get(key)
                                                Log.d("value", key + value)
                                            }
                                            val bundle1 = intent.extras!!
                                            if (bundle1.get("incident") != null) {
                                                showNewIncidentAlert()

                                            }
                                        }
                                    } else {
                                        showNewIncidentAlert()
                                    }
                                }
                            } else {
                                // A notified voice always gets a follow-up screen: a messageType
                                // extra opens the chat, and every other case opens the screen for
                                // the incident type.
                                if (!fromForeGroundNotification) {
                                    if (intent.extras != null) {
                                        val bundle = intent.extras!!

                                        for (key in bundle.keySet()) {
                                            var value = bundle.get(key)
                                        }
                                        if (bundle.get("messageType") != null) {
                                            var intent =
                                                Intent(this@MapActivity, ChatActivity::class.java)
                                            intent.putExtra("fromChatNotification", true)
                                            startActivity(intent)
                                        } else {
                                            if (incidentJson.incidentType?.incidentType?.type != "medical_first_aid") {
                                                var commonVoiceIntent =
                                                    Intent(this@MapActivity, CommonVoiceActivity::class.java)
                                                startActivity(commonVoiceIntent)
                                            } else {
                                                var volunteerActivity =
                                                    Intent(this@MapActivity, VolunteerActivity::class.java)
                                                startActivity(volunteerActivity)
                                            }
                                        }
                                    } else {
                                        if (incidentJson.incidentType?.incidentType?.type != "medical_first_aid") {
                                            var commonVoiceIntent =
                                                Intent(this@MapActivity, CommonVoiceActivity::class.java)
                                            startActivity(commonVoiceIntent)
                                        } else {
                                            var volunteerActivity =
                                                Intent(this@MapActivity, VolunteerActivity::class.java)
                                            startActivity(volunteerActivity)
                                        }
                                    }

                                } else {
                                    if (incidentJson.incidentType?.incidentType?.type != "medical_first_aid") {
                                        var commonVoiceIntent =
                                            Intent(this@MapActivity, CommonVoiceActivity::class.java)
                                        startActivity(commonVoiceIntent)
                                    } else {
                                        var volunteerActivity =
                                            Intent(this@MapActivity, VolunteerActivity::class.java)
                                        startActivity(volunteerActivity)
                                    }
                                }
                            }
                        } else if (status.equals("Closed", ignoreCase = false) || status.equals(
                                "Cancelled",
                                ignoreCase = false
                            ) || status.equals("Time Out", ignoreCase = false)
                            || status.equals("Pending Closure Report", ignoreCase = false)
                        ) {
                            showRaiseAlertView()
                        }
                    }

                } else {
                    // The error body's errorMessage is shown when it has one, else its message
                    // field; a body that is not such JSON shows the general failure message.
                    try {
                        // errorBody() can be null, in which case the !! throws into the catch and
                        // the general failure toast is shown.
                        var responseObject = response.errorBody()!!
                        var errorString = responseObject.string()
                        var jsonObject = JSONObject(errorString)
                        if (jsonObject.has("errorMessage")) {
                            Toast.makeText(this@MapActivity, jsonObject.getString("errorMessage")
                                    , Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@MapActivity, jsonObject.getString("message")
                                    , Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Log.d("exception", e.toString())
                        Toast.makeText(this@MapActivity, getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Shows the raise-alert panel and wires its buttons. A published alert's countdown resumes
     * here when isPublished is set. If the intent carries a selectedAlert extra, this also
     * prepares the alert's timeout and language and raises it.
     */
    fun showRaiseAlertView() {
        raiseAlertLayout!!.visibility = View.VISIBLE
        raiseAlertBtn = findViewById(R.id.raiseAlertBtn)
        cancelTimer = findViewById(R.id.cancelTimer)
        blinkText = findViewById(R.id.blinkText)
        callBtn = findViewById(R.id.callBtn)

        callBtn?.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call, so no call permission is needed.
            var dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:108"))
            startActivity(dialIntent)
        }
        if (isPublished) {
            if (incidentId == null)
                incidentId = prefs?.getInt("incidentId", 0)!!
            // An id of 0 means no stored incident, so no countdown is restored.
            if (incidentId != 0) {
                startTimerForPublished();
            }
            cancelTimer!!.setOnClickListener {
                isPublished = false
                timerProgressBar = findViewById(R.id.timerProgressBar)
                timerProgressBar?.visibility = View.VISIBLE
                stopTimer()
            }
        }

        // The drawer, snooze and need-help controls are locked while the alert-type grid is shown;
        // the close button below unlocks them. Alert types and languages are requested in
        // parallel, and the language list is only cached for later.
        raiseAlertBtn!!.setOnClickListener {
            hamburgerBtn?.visibility = View.INVISIBLE
            snoozeNotificationBtn?.visibility = View.GONE
            needHelpBtn?.isEnabled = false
            raiseAlertBtn?.isEnabled = false
            getAlertStaticData("voiceType,incidentType")
            getLanguageStaticData("language")
        }

        closeAlert = findViewById(R.id.alertClose)
        closeAlert?.setOnClickListener {
            alertLayout?.visibility = View.GONE
            hamburgerBtn?.visibility = View.VISIBLE
            snoozeNotificationBtn?.visibility = View.VISIBLE
            needHelpBtn?.isEnabled = true
            raiseAlertBtn?.isEnabled = true
        }

        // This listener replaces any listener set above on cancelTimer. Every cancel click
        // therefore closes the web socket with code 1000 before stopping the timer, and ends a
        // restored published countdown as that listener did.
        cancelTimer!!.setOnClickListener {
            isPublished = false
            webSocket?.close(1000, "Incident Cancelled")
            timerProgressBar = findViewById(R.id.timerProgressBar)
            timerProgressBar?.visibility = View.VISIBLE
            stopTimer()
        }
        if (intent.hasExtra("selectedAlert")) {
            var selectedItemExtra = intent.getStringExtra("selectedAlert")
            selectedAlertData = gson.fromJson(selectedItemExtra, IncidentType::class.java)
            // Two keys are written: "selectedAlertType" keeps the whole type JSON for output, and
            // "currentAlertType" keeps only its type string.
            prefs?.edit()?.putString("selectedAlertType", selectedItemExtra)?.apply()
            prefs?.edit()?.putString("currentAlertType", selectedAlertData?.type)?.apply()


            // This reads the language list cached by getLanguageStaticData; if that list was never
            // saved, the !! throws.
            var languageSharPrefs = prefs?.getString("languageData", "")
            var language = gson.fromJson(languageSharPrefs, LanguageData::class.java)
            var languages = language?.language!!
            for (l in languages) {
                languageList.add(l.displayName)
            }
            for (l in languages) {
                languageData.add(l)
            }

            // The timeout is stored so that startTimerForPublished can rebuild the countdown after
            // a restart.
            timeoutValue = selectedAlertData!!.timeout
            prefs?.edit()?.putInt("timeOutValue", timeoutValue!!)?.apply()
            var incidentType = selectedAlertData!!.id

            var preferredLanguage: Int

            // When the type needs a language, the alert is raised only after the user taps one,
            // using that language's id. Otherwise it is raised with language 0 once a last
            // location is available.
            if (selectedAlertData?.languagePreferene!!) {
                //Language selection required
                var builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.language_alert_title))
                var languages = languageList.toTypedArray<CharSequence>()
                preferredLanguage = 1
                builder.setItems(
                    languages,
                    DialogInterface.OnClickListener { dialog, which ->
                        preferredLanguage = languageData[which].id
                        raiseAlertBasedOnIncidentType(
                            incidentType,
                            preferredLanguage
                        )
                    })


                var alert: AlertDialog = builder.create()

                alert.show()

                val displaymetrics: DisplayMetrics = DisplayMetrics()
                windowManager.getDefaultDisplay().getMetrics(displaymetrics)
                // The dialog covers 85% of the screen width and 60% of its height: on a 1080×2340
                // screen it is 918×1404 px.
                val height = (displaymetrics.heightPixels * 0.6).toInt()
                val width = (displaymetrics.widthPixels * 0.85).toInt()
                alert?.getWindow()?.setLayout(width, height)
            } else {
                //Language is not required
                mFusedLocationClient?.lastLocation?.addOnSuccessListener { location: Location? ->
                    raiseAlertBasedOnIncidentType(incidentType, 0)
                }
            }
        }
    }

    /**
     * Shows the progress bar and passes a new empty request, the type id and the language to
     * RaiseAlertLocationListener, which runs when the fused client reports a last location.
     */
    fun raiseAlertBasedOnIncidentType(incidentTypeId: Int, preferredLanguage: Int) {
        progressBar?.visibility = View.VISIBLE
        var requestByType: IncidentRequestByType = IncidentRequestByType()
        mFusedLocationClient?.lastLocation?.addOnSuccessListener(
            RaiseAlertLocationListener(
                this@MapActivity,
                requestByType,
                incidentTypeId,
                preferredLanguage
            )
        )
    }


    /**
     * Drawer items start their screens, and the home item only closes the drawer. The two incident
     * lists share IncidentActivity and differ in the include extra: "all" for created incidents
     * and "accepted" for responded ones. Returning true marks the tapped item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.

        when (item.getItemId()) {
            R.id.home -> {
                settingsDrawerLayout?.closeDrawer(GravityCompat.START)
            }
            R.id.createdIncidents -> {
                var intent = Intent(this@MapActivity, IncidentActivity::class.java)
                intent.putExtra("include", "all")
                startActivity(intent)
            }
            R.id.respondedIncidents -> {
                run {
                    var intent = Intent(this@MapActivity, IncidentActivity::class.java)
                    intent.putExtra("include", "accepted")
                    startActivity(intent)
                }
            }
            R.id.aboutUs -> {
                var intent = Intent(this@MapActivity, AboutActivity::class.java)
                startActivity(intent)
            }
            // The share text is the invite string with ApiUtils.inviteUrl appended, offered
            // through the system chooser.
            R.id.inviteFriends -> {
                var invitationIntent = Intent(Intent.ACTION_SEND)
                invitationIntent.setType("text/plain")
                val shareSub = this.getString(R.string.app_name)
                invitationIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub)
                invitationIntent.putExtra(
                    Intent.EXTRA_TEXT, this.getString(R.string.invite_text) +
                            ApiUtils.inviteUrl
                )
                startActivity(Intent.createChooser(invitationIntent, "Share"))
            }
            R.id.needHelp -> {
                var intent = Intent(this@MapActivity, NeedHelp::class.java)
                intent.putExtra("needHelpForInitiator", true)
                startActivity(intent)
            }
            else -> {
                Log.d("Entry", "else")
            }
        }

        return true
    }

    /**
     * Offers the user the chance to respond to a newly raised incident. The message is the stored
     * "notificationMsg" when the launch came from a foreground notification; otherwise it is the
     * intent's body extra, present only when an incident extra exists. YES hands the stored
     * incident id to NewIncidentYesListener. NO forgets the incident both in preferences and in
     * the intent.
     */
    fun showNewIncidentAlert() {
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        var modalText: String = ""
        // This is the stored id, 0 if none, read before the dialog exists, so the listener
        // receives it even after NO later removes the key.
        var incident = prefs?.getInt("incidentId", 0)

        if (fromForeGroundNotification) {
            modalText = prefs?.getString("notificationMsg", "")!!
        } else {
            if (intent.extras != null) {
                val bundle = intent.extras!!

                for (key in bundle.keySet()) {
                    var value = bundle.get(key)

                }
                if (intent.hasExtra("incident")) {
                    // When an incident extra is present, the body extra must be present too, or
                    // the !! throws.
                    var body = bundle.get("body")!!
                    modalText = body.toString()
                }
            }
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Alert Raised")
        builder.setMessage(modalText)

        builder.apply {
            setPositiveButton(
                "YES",
                NewIncidentYesListener(this@MapActivity, incident)
            )
            setNegativeButton("NO") { dialog, id ->
                prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                // Removing the key makes later reads return 0, so checkIncidentStatus no longer
                // finds this incident.
                prefs?.edit()?.remove("incidentId")?.apply()
                intent.removeExtra("incident")
                dialog.dismiss()
            }
        }
        // show can throw once the activity's window is gone, such as when a late network callback
        // arrives; the exception is only logged.
        try {
            val alert: AlertDialog? = builder.create()
            alert?.show()
            alert?.setCanceledOnTouchOutside(false)
            alert?.setCancelable(false)
        } catch (e: Exception) {
            Log.d("exception in alert show", e.toString())
        }
    }

    /**
     * Closes the socket, fetches the stored incident again and opens the matching follow-up
     * screen: VolunteerActivity for medical_first_aid and CommonVoiceActivity for any other type.
     * The incident's type string is saved as "currentAlertType" on the way.
     */
    fun volunteerOutput(text: String) {
        webSocket?.close(1000, "Closing in map")
        progressBar?.visibility = View.VISIBLE
        // This local id shadows the incidentId field and is always read fresh from preferences, 0
        // if none.
        var incidentId = prefs?.getInt("incidentId", 0)
        // Fetch the stored incident to open the matching responder screen
        try {
            var call = apiService?.getIncidentsById(incidentId!!, idToken)
            call?.enqueue(object : Callback<IncidentDatas> {
                override fun onFailure(call: Call<IncidentDatas>, t: Throwable) {
                    progressBar?.visibility = View.GONE
                    Log.e("error:", t.toString())
                }

                override fun onResponse(
                    call: Call<IncidentDatas>,
                    response: Response<IncidentDatas>
                ) {
                    var incidentDatas = response.body()
                    if (response.isSuccessful) {
                        progressBar?.visibility = View.GONE
                        var data: String =
                            gson.toJson(incidentDatas?.incidentType, IncidentType::class.java)
                        prefs?.edit()?.putString("currentAlertType", incidentDatas?.incidentType?.incidentType?.type)?.apply()
                        when {
                            incidentDatas?.incidentType?.incidentType?.type == "medical_first_aid" -> {
                                var intent = Intent(
                                    this@MapActivity,
                                    VolunteerActivity::class.java
                                )
                                startActivity(intent)
                            }
                            else -> {
                                var intent = Intent(
                                    this@MapActivity,
                                    CommonVoiceActivity::class.java
                                )
                                startActivity(intent)
                            }
                        }

                    } else {
                        progressBar?.visibility = View.GONE
                        try {
                            var responseObject = response.errorBody()!!
                            var errorString = responseObject.string()
                            var jsonObject = JSONObject(errorString)
                        } catch (e: Exception) {
                            Log.d("exception", e.toString())
                        }
                    }
                }
            })
        } catch (e: Exception) {
            Log.d("exception", e.toString())
        }
    }

    /**
     * Rebuilds the countdown of an alert published earlier from the stored timeout and start
     * stamp. Example: with a timeout of 120 s and a stamp 45 s old, 75 s remain, so the bar's
     * maximum is 120, its secondary progress is 75 and the timer runs for 75 000 ms.
     */
    private fun startTimerForPublished() {
        // Dropping the extra keeps a later showRaiseAlertView from raising the same alert a second
        // time.
        intent.removeExtra("selectedAlert")
        raiseAlertLayout!!.visibility = View.INVISIBLE
        timerLayout!!.visibility = View.VISIBLE

        timerTextField = findViewById(R.id.timerText)
        secondsTextField = findViewById(R.id.secondsText)
        timerDescText = findViewById(R.id.timerDesc)

        blinkText!!.blink()

        var incidentIdtv: TextView = findViewById(R.id.incidentId)
        var alertId = getString(R.string.alertId_text) + incidentId
        incidentIdtv.setText(alertId)


        val myDrawable = getResources().getDrawable(R.drawable.circular_progress_bar)
        var circularProgressbar: ProgressBar = findViewById(R.id.circularProgressbar)!!
        circularProgressbar.progress = 0

        val timeout = prefs?.getInt("timeOutValue", 0)
        var refresh = prefs?.getLong("currentTimeStamp", 0)

        val now = System.currentTimeMillis()
        var tempValue = timeout
        // A missing stamp reads as 0, so the elapsed time is the whole epoch, the remaining time
        // goes negative and the countdown below ends at once.
        var diff = now - refresh!!
        var diffInSec = TimeUnit.MILLISECONDS.toSeconds(diff).toInt()

        // Remaining seconds of the alert that was published earlier
        timeoutValue = (tempValue!! - diffInSec)

        circularProgressbar.setSecondaryProgress(timeoutValue!!)
        circularProgressbar.max = timeout!!
        circularProgressbar.progressDrawable = myDrawable

        val initialTime = timeoutValue!! * 1000
        // CountDownTimer calls onFinish straight away when the time given is zero or less, so an
        // alert that has expired goes directly to output.
        timer = object : CountDownTimer(
            initialTime.toLong(),
            1000
        ) {
            override fun onFinish() {
                timerTextField?.text = "00"
                circularProgressbar.secondaryProgress = 0
                output("cancel")
            }

            // The text shows whole seconds left in two digits and the bar shows seconds elapsed.
            // Example: 70 000 ms left of 75 000 shows "70" with progress 5, which counts against a
            // maximum of the full timeout.
            override fun onTick(millisUntilFinished: Long) {
                var timeLeft =
                    String.format(
                        "%02d",
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                    );

                timerTextField?.text = timeLeft
                circularProgressbar.progress =
                    TimeUnit.MILLISECONDS.toSeconds(initialTime - millisUntilFinished).toInt()
            }
        }.start();
    }

    /**
     * Starts a fresh countdown over timeoutValue, which must already be set, or the !! throws. The
     * stored id fills the alert label when incidentId is still null. Example: a 60 s timeout gives
     * a bar maximum of 60 and a timer of 60 000 ms ticking each second. When it runs out, the
     * timeout text is shown and output opens the follow-up screen.
     */
    fun startTimer() {
        intent.removeExtra("selectedAlert")
        raiseAlertLayout!!.visibility = View.INVISIBLE
        timerLayout!!.visibility = View.VISIBLE

        timerTextField = findViewById(R.id.timerText)
        secondsTextField = findViewById(R.id.secondsText)
        timerDescText = findViewById(R.id.timerDesc)

        blinkText!!.blink()

        if (incidentId == null) {
            incidentId = prefs?.getInt("incidentId", 0)!!
        }
        var incidentIdtv: TextView = findViewById(R.id.incidentId)
        var alertId = getString(R.string.alertId_text) + incidentId
        incidentIdtv.setText(alertId)

        val myDrawable = getResources().getDrawable(R.drawable.circular_progress_bar)
        var circularProgressbar: ProgressBar = findViewById(R.id.circularProgressbar)!!
        circularProgressbar.progress = 0
        circularProgressbar.setSecondaryProgress(timeoutValue!!)
        circularProgressbar.max = timeoutValue!!
        circularProgressbar.progressDrawable = myDrawable

        val initialTime = timeoutValue!! * 1000
        timer = object : CountDownTimer(
            initialTime.toLong(),
            1000
        ) {
            override fun onFinish() {
                timerTextField?.text = "00"
                timerDescText?.text = getString(R.string.alert_timeout_text)
                circularProgressbar.secondaryProgress = 0
                output("cancel")
            }

            override fun onTick(millisUntilFinished: Long) {
                var timeLeft =
                    String.format(
                        "%02d",
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                    );

                timerTextField?.text = timeLeft
                circularProgressbar.progress =
                    TimeUnit.MILLISECONDS.toSeconds(initialTime - millisUntilFinished).toInt()
            }
        }.start();
    }

    /**
     * Ends the countdown and asks for a cancellation reason. The listed titles come from the
     * latest location report's cancelling reasons, and the tapped choice goes to
     * StopTimerClickListener together with a new empty IncidentStatus.
     */
    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        timerProgressBar?.visibility = View.INVISIBLE
        var reason = IncidentStatus()

        if (incidentId == null)
            // The !! throws if prefs is null, so once this line has run incidentId is set and the
            // dialog below opens.
            incidentId = prefs?.getInt("incidentId", 0)!!
        if (incidentId != null) {
            var cancelReason = ArrayList<String>()
            cancellationQues.forEach { configurationCancellingReason ->
                cancelReason.add(configurationCancellingReason.questionTitle)
            }

            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.reason_for_cancellation))
            var reasons = cancelReason.toTypedArray<CharSequence>()
            builder.setItems(reasons, StopTimerClickListener(this, reason))

            // The dialog can't be dismissed by touch or back, so the user leaves it only by
            // choosing a reason.
            var alertDialog = builder.create()
            alertDialog.show()
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.setCancelable(false)
        }
    }

    /**
     * Called when a countdown finishes. It closes the socket and cancels any timer, then opens
     * VolunteerActivity when the stored selected type is medical_first_aid and CommonVoiceActivity
     * otherwise. A missing or empty stored type parses to null and so selects CommonVoiceActivity.
     */
    fun output(text: String) {
        webSocket?.close(1000, "Closing in map")
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        var selectedAlertType = prefs?.getString("selectedAlertType", "")
        var selectedType = gson.fromJson(selectedAlertType, IncidentType::class.java)
        if (selectedType?.type != "medical_first_aid") {
            startActivity(Intent(this, CommonVoiceActivity::class.java))
        } else {
            startActivity(Intent(this, VolunteerActivity::class.java))
        }
    }

    override fun onPause() {
        super.onPause()
        // Updates stop on pause. onResume requests them again once onMapReady has set up the
        // request, as do onMapReady and a permission grant.
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
    }

    override fun onResume() {
        super.onResume()
        // Before onMapReady the lateinit request doesn't exist, so resuming then requests nothing
        // and onMapReady starts the updates itself.
        if (::mLocationRequest.isInitialized && ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Looper.myLooper() is the main looper here, so mLocationCallback runs on the main
            // thread and may touch views and the map.
            mFusedLocationClient?.requestLocationUpdates(
                mLocationRequest,
                mLocationCallback,
                Looper.myLooper()
            )
        }
    }

    /**
     * Keeps the map and builds the location request: one update every 120 000 ms (two minutes) at
     * high accuracy, with the fastest rate equal to the interval. When the permission is held, it
     * starts updates and turns on the blue my-location dot while hiding its button. Without the
     * permission it goes to checkLocationPermission.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap

        mLocationRequest = LocationRequest()
        mLocationRequest.interval = 120000
        mLocationRequest.fastestInterval = 120000
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {

                mFusedLocationClient?.requestLocationUpdates(
                    mLocationRequest,
                    mLocationCallback,
                    Looper.myLooper()
                )
                mGoogleMap.isMyLocationEnabled = true
                mGoogleMap.uiSettings.isMyLocationButtonEnabled = false

            } else {
                checkLocationPermission()
            }
        } else {
            // Below Android M, permissions are granted at install, so no runtime check is made.
            mFusedLocationClient?.requestLocationUpdates(
                mLocationRequest,
                mLocationCallback,
                Looper.myLooper()
            )
            mGoogleMap.isMyLocationEnabled = true
            mGoogleMap.uiSettings.isMyLocationButtonEnabled = false
        }
    }

    /**
     * Asks the settings client whether the device's location settings satisfy a high-accuracy
     * request of 2 s / 1 s. The request is used only for this check and never for updates. When a
     * change is needed, the system dialog opens under the shared request code. A device that can't
     * make the change gets a toast, and a passing check does nothing.
     */
    fun enablegps() {
        val mLocationRequestHighAccuracy = LocationRequest.create().setPriority(
            LocationRequest.PRIORITY_HIGH_ACCURACY
        ).setInterval(2000)
            .setFastestInterval(1000)
        val settingsBuilder = LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequestHighAccuracy)

        // setAlwaysShow(true) shows the settings dialog without its "never" choice.
        settingsBuilder.setAlwaysShow(true)
        val result = LocationServices.getSettingsClient(this)
            .checkLocationSettings(settingsBuilder.build())
        result.addOnCompleteListener(object : OnCompleteListener<LocationSettingsResponse> {
            override fun onComplete(task: Task<LocationSettingsResponse>) {
                try {
                    // getResult rethrows the task's ApiException, so the status code can be read
                    // in the catch below.
                    task.getResult(ApiException::class.java)
                } catch (ex: ApiException) {
                    when (ex.statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                            Toast.makeText(this@MapActivity, "GPS IS OFF", Toast.LENGTH_SHORT).show()
                            val resolvableApiException = ex as ResolvableApiException
                            resolvableApiException.startResolutionForResult(
                                this@MapActivity,
                                MY_PERMISSIONS_REQUEST_LOCATION
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            Toast.makeText(
                                this@MapActivity,
                                "PendingIntent unable to execute request.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Toast.makeText(
                            this@MapActivity,
                            "Something is wrong in your GPS",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * Moves the camera to the new fix and then animates to zoom level 13 at the same point,
     * dropping any marker kept for the previous fix.
     */
    override fun onLocationChanged(location: Location) {
        mLastLocation = location
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker!!.remove()
        }

        val latLng = LatLng(location.latitude, location.longitude)

        //move map camera
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
    }

    /**
     * Requests fine location when it isn't held yet. If the system says an explanation is due, a
     * dialog shows it first and its OK button makes the request; otherwise the request is made at
     * once. When the permission is already held, nothing happens.
     */
    private fun checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )) {
                AlertDialog.Builder(this)
                    .setTitle("Location Permission Needed")
                    .setMessage("This app needs the Location permission, please accept to use location functionality")
                    .setPositiveButton("OK",
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                MY_PERMISSIONS_REQUEST_LOCATION
                            )
                        })
                    .create()
                    .show()

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION
                )
            }
        }
    }

    /**
     * A grant enables GPS and starts the location work. This path starts only from
     * checkLocationPermission, which is called only from onMapReady, so the map and
     * mLocationRequest are already set. The permission is checked again because enabling the
     * my-location layer requires it to be held.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // permission was granted, start the location-related work
                    if (ContextCompat.checkSelfPermission(
                            this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                        ) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        enablegps()
                        mFusedLocationClient?.requestLocationUpdates(
                            mLocationRequest,
                            mLocationCallback,
                            Looper.myLooper()
                        )
                        mGoogleMap.isMyLocationEnabled = true
                        mGoogleMap.uiSettings.isMyLocationButtonEnabled = false
                    }

                } else {
                    // permission denied
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show()
                }
            }
        }
    }


    override fun onBackPressed() {
        // Back presses are ignored on this screen
    }

    /**
     * Reports the device's current position and reads back the server's view of the surroundings.
     * The request carries a UTC Calendar stamp, the stored deviceId, the coordinates as strings
     * and the FCM registration token. A reply with an empty errorMessage updates the mute buttons,
     * responder count, stored questions and voice markers. An error that mentions a device-id
     * mismatch logs the user out.
     */
    fun sendLastKnownLocation(latitude: String, longitude: String) {
        var request = CheckCallRequest()
        var ts = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault())
        request.timeStamp = ts
        Log.d("time", ts.toString())
        var deviceId = prefs?.getString("deviceId", "")!!
        request.deviceId = deviceId
        var locationObj = com.elririo.voice.models.Location()
        locationObj.latitude = latitude
        locationObj.longitude = longitude
        request.location = locationObj
        request.registrationToken = registrationToken.toString()

        try {
            var callCheck = apiService?.checkLocationCall(request, idToken)

            callCheck?.enqueue(object : Callback<CheckCallRespose> {
                override fun onFailure(call: Call<CheckCallRespose>, t: Throwable) {
                    Log.e("error:", t.toString())
                }

                override fun onResponse(
                    call: Call<CheckCallRespose>,
                    response: Response<CheckCallRespose>
                ) {
                    var respose = response.body()
                    if (response.isSuccessful) {

                        // Only an errorMessage that is exactly empty counts as success; a null
                        // message is treated as an error and logged as "null".
                        var isSuccess = respose?.errorMessage == ""
                        if (isSuccess) {

                            // Mute Notification
                            if (respose!!.isMuted) {
                                snoozeNotificationBtn?.visibility = View.GONE
                                inactiveNotificationBtn?.visibility = View.VISIBLE
                            }

                            var config = Configuration()
                            config.id = respose.configuration.id
                            responderText = findViewById(R.id.respondersText)
                            // Example: with three nearest voices the label reads "3 " followed by
                            // the responders text.
                            var responders = "${respose.nearestVoices} " + this@MapActivity.getString(R.string.responders_text)
                            responderText?.text = responders

                            cancellationQues =
                                respose.configuration.configurationCancellingReason
                            var closequestions = respose.configuration.configurationClosingQuestion
                            var reportQuestions =
                                respose.configuration.configurationClosureReportQuestion

                            closingQues.clear()
                            closequestions.forEach {
                                closingQues.add(it)
                            }
                            closureReportQues.clear()
                            reportQuestions.forEach {

                                closureReportQues.add(it)
                            }

                            // All three question lists are saved as JSON so later reads from
                            // preferences see the same configuration this report sent.
                            var cq = gson.toJson(closingQues)
                            prefs?.edit()?.putString("closingReasonObj", cq)?.apply()

                            var cr = gson.toJson(cancellationQues)
                            prefs?.edit()?.putString("cancellingReasonObj", cr)?.apply()

                            var qr = gson.toJson(closureReportQues)
                            prefs?.edit()?.putString("closureReportQuestionObj", qr)?.apply()

                            var nearestVoicesLocation = respose.nearestVoicesLocations
                            // One purple "VoICE" marker for each nearby voice replaces the markers of
                            // the last report.
                            voiceMarkers.forEach { it.remove() }
                            voiceMarkers.clear()
                            nearestVoicesLocation.forEach { l ->
                                var lat = l.latitude
                                var lng = l.longitude
                                var latLng = LatLng(lat, lng)

                                var markerOptions = MarkerOptions()
                                markerOptions.position(latLng)
                                markerOptions.title("VoICE")
                                markerOptions.icon(
                                    BitmapDescriptorFactory.fromResource(
                                        R.drawable.purple_marker_icon
                                    )
                                )
                                // The map is always set here: this method is reached only from
                                // location updates, which are requested only after onMapReady has
                                // stored it.
                                voiceMarkers.add(mGoogleMap.addMarker(markerOptions))
                            }
                        } else {
                            Log.d("error in cc success: ", "" + respose?.errorMessage)
                            // The mismatch is detected by a substring match against a string
                            // resource, so the server's wording must contain that resource's text.
                            if (respose?.errorMessage.orEmpty().contains(getString(R.string.deviceid_mismatch))) {
                                Toast.makeText(this@MapActivity, getString(R.string.logged_in_already), Toast.LENGTH_LONG)
                                    .show()


                                // Clearing every default preference also removes isLoggedIn, so
                                // the next launch of this screen goes to registration.
                                val edit = PreferenceManager.getDefaultSharedPreferences(this@MapActivity.getApplicationContext()).edit()
                                edit.clear()
                                edit.apply()

                                finish()
                                var intent = Intent(this@MapActivity, LoginActivity::class.java)
                                startActivity(intent)
                            }
                        }
                    } else {
                        // An error body that is not JSON (a gateway's error page, say) is only
                        // logged.
                        try {
                            var responseObject = response.errorBody()!!
                            if (response.code() == 400) {
                                var errorString = responseObject.string()
                                var jsonObject = JSONObject(errorString)
                                Log.d("error in checkCall: ", jsonObject.toString())
                            } else {
                                var errorString = responseObject.string()
                                var jsonObject = JSONObject(errorString)
                                Log.d("error in checkCall: ", jsonObject.toString())
                            }
                        } catch (e: Exception) {
                            Log.d("exception", e.toString())
                        }

                    }
                }

            })

        } catch (e: java.lang.Exception) {
            var exMsg = e.toString()
        }
    }

    /**
     * Loads the alert types, caches the raw reply as "alertData" and shows them in a two-column
     * grid. Span sizes come from AlertSpanSizeLookup and the cells from AlertListAdapter. The
     * reply is turned into JSON and read back, so alertStaticData is a separate copy of the cached
     * data.
     */
    private fun getAlertStaticData(populateQuery: String) {
        progressBar?.visibility = View.VISIBLE
        apiService!!.getAlertStaticData(populateQuery, idToken).enqueue(object :
            Callback<AlertData> {
            override fun onFailure(call: Call<AlertData>, t: Throwable) {
                Log.e("error:", t.toString())
                progressBar?.visibility = View.GONE
            }

            override fun onResponse(
                call: Call<AlertData>,
                response: Response<AlertData>
            ) {

                var alerts = response.body()
                if (response.isSuccessful) {
                    var data = gson.toJson(alerts)
                    prefs?.edit()?.putString("alertData", data)?.apply()
                    var items = ArrayList<String>()
                    alertStaticData = gson.fromJson(data, AlertData::class.java)

                    // The incident type list must be present in the reply, or the !! throws inside
                    // the callback.
                    var alertList: ArrayList<IncidentType> = alertStaticData?.incidentType!!

                    for (incidentType in alertList) {
                        items.add(incidentType.displayName)
                    }
                    progressBar?.visibility = View.GONE
                    alertLayout = findViewById(R.id.alertDialogLl)
                    var recyvlerView: RecyclerView = findViewById(R.id.recyclerView)!!

                    val manager = GridLayoutManager(this@MapActivity, 2)
                    manager.spanSizeLookup = AlertSpanSizeLookup(alertList)
                    recyvlerView.layoutManager = manager
                    recyvlerView.adapter =
                        AlertListAdapter(
                            applicationContext,
                            alertList
                        )
                    // Making this layout visible shows the grid; the close button in
                    // showRaiseAlertView hides it again.
                    alertLayout?.visibility = View.VISIBLE

                } else {
                    progressBar?.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Caches the language list as "languageData", which showRaiseAlertView reads when a selected
     * alert needs a language. Unlike getAlertStaticData it shows no progress bar itself, and it
     * hides the bar only on failure.
     */
    private fun getLanguageStaticData(populateQuery: String) {
        apiService!!.getLanguageStaticData(populateQuery, idToken).enqueue(object :
            Callback<LanguageData> {
            override fun onFailure(call: Call<LanguageData>, t: Throwable) {
                Log.e("error:", t.toString())
                progressBar?.visibility = View.GONE
            }

            override fun onResponse(
                call: Call<LanguageData>,
                response: Response<LanguageData>
            ) {
                var languages = response.body()
                if (response.isSuccessful) {
                    var data = gson.toJson(languages)
                    prefs?.edit()?.putString("languageData", data)?.apply()

                } else {
                    progressBar?.visibility = View.GONE
                    try {
                        var responseObject = response.errorBody()!!
                        var errorString = responseObject.string()
                        var jsonObject = JSONObject(errorString)
                        Log.d("error: ", jsonObject.toString())
                    } catch (e: Exception) {
                        Log.d("exception", e.toString())
                    }
                }
            }
        })
    }

    /**
     *    Blink Animation
     */
    fun View.blink(
        times: Int = Animation.INFINITE,
        duration: Long = 350L,
        offset: Long = 350L,
        minAlpha: Float = 0.0f,
        maxAlpha: Float = 1.0f,
        repeatMode: Int = Animation.REVERSE
    ) {
        // Fades the view between minAlpha and maxAlpha in steps of 350 ms after a 350 ms delay,
        // reversing direction at each repeat. With the default values it pulses with no end until
        // another animation replaces it.
        startAnimation(AlphaAnimation(minAlpha, maxAlpha).also {
            it.duration = duration
            it.startOffset = offset
            it.repeatMode = repeatMode
            it.repeatCount = times
        })
    }


    /**
     * The process owner sends ON_STOP only when the whole app leaves the foreground, not when this
     * activity is covered by another screen of the app.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        //App in background
        appBackgrounded = true

    }

    /**
     * Because the flag stays true once set, each return from the background rebuilds the screen
     * and repeats the incident check, which can start a follow-up screen again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        // App in foreground
        if (appBackgrounded) createAlertActivity()
    }


    /**
     * A destroyed screen stops observing the process lifecycle, and its countdown, socket and
     * periodic task end with it.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The process owner outlives the activity, so without this removal a later app start would
        // call createAlertActivity on a destroyed screen. shutdown stops future periodic runs but
        // doesn't interrupt a run already in progress.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        timer?.cancel()
        webSocket?.close(1000, "Closing in map")
        scheduler?.shutdown()
    }


}
