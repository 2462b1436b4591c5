/*
 * Collects the details a signed-in user needs to register as a VoICE and posts them to the server.
 * onCreate reads three JSON values from default SharedPreferences (static data, alert data and
 * user data). It uses them to build the transport spinner and one voice-type checkbox per entry.
 * It also wires two Places autocomplete fields, and each one drops a marker on its own map and
 * stores that place's coordinates in string fields. The save button checks those fields, fills the
 * reused RegisterAsVolunteer object and sends it with the stored idToken. On success the returned
 * user data replaces the stored copy and MapActivity starts, and every outcome hides the progress
 * bar and restores touch.
 */
package com.elririo.voice.registration

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.map.MapActivity
import com.elririo.voice.models.AlertData
import com.elririo.voice.models.Location
import com.elririo.voice.models.RegisterAsVolunteer
import com.elririo.voice.models.StaticData
import com.elririo.voice.models.User
import com.elririo.voice.models.VoiceTypeId
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.google.gson.Gson

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * All state lives in fields, so the listeners created in onCreate, which run later, can read and
 * write it.
 */
class VoiceRegistrationActivity : AppCompatActivity() {

    var progressBar: ProgressBar? = null
    var toolbar: Toolbar? = null
    var toolbarTitle: TextView? = null
    var prefs: SharedPreferences? = null
    var positionSpinner: Spinner? = null
    var rBaseMap1: SupportMapFragment? = null
    var rBaseMap2: SupportMapFragment? = null
    var rUserName: TextView? = null
    var rUserPhone: TextView? = null
    var rBaseLocation: TextView? = null
    var rBaseLocation2: TextView? = null
    var rUserEmailValue: EditText? = null
    var registerAsVoiceSaveBtn: Button? = null
    /**
     * Coordinates are kept as decimal strings. An empty string means that base location has not
     * been picked yet, and that is what the save check tests for.
     */
    var baseLatitude1: String = ""
    var baseLatitude2: String = ""
    var baseLongitude2: String = ""
    var baseLongitude1: String = ""
    /**
     * Created once and refilled on every save, so its lists are cleared before new entries are
     * added.
     */
    var userDetails: RegisterAsVolunteer? = RegisterAsVolunteer()
    var baseLoc1: Location? = Location()
    /**
     * Holds the id of the last voice-type checkbox turned on, and the save sends it as the single
     * voice type.
     */
    var voiceTypeId: VoiceTypeId? = VoiceTypeId()
    var idToken: String = ""
    var baseLoc2: Location? = Location()
    var userId: String = ""
    /**
     * Maps each transport mode name to its id, filled from static data. The spinner shows the
     * names and the save looks the chosen name up here. If a name repeats, the later id is kept.
     */
    var spinnerMap: HashMap<String, Int> = HashMap()
    /**
     * Maps each voice-type display name to its id, filled while the checkboxes are built.
     */
    var voiceMap: HashMap<String, Int> = HashMap()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_as_voice)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key gives the empty default, so a user without a stored token sends an empty
        // string.
        idToken = prefs?.getString("idToken", "")!!
        rUserEmailValue = findViewById(R.id.rUserEmailValue)
        progressBar = findViewById(R.id.progressBar)
        // The Places SDK is initialised here, before the autocomplete fragments below are set up.
        Places.initialize(applicationContext, getString(R.string.google_api_key))
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (supportActionBar != null) supportActionBar!!.setDisplayShowHomeEnabled(true)
        toolbarTitle = toolbar?.findViewById(R.id.toolbarTitle)
        toolbarTitle?.text = getString(R.string.voice_register)

        val staticData: String? = prefs?.getString("staticData", "")

        val gson = Gson()

        // Needs the staticData preference to hold StaticData JSON, because its transportMode list
        // feeds both the spinner and spinnerMap.
        val staticDataObj =
            gson.fromJson<StaticData>(
                staticData,
                StaticData::class.java
            )

        val transportSpinnerList = ArrayList<String>()

        // Names are added in list order, so spinner position n shows the nth mode.
        for (i in staticDataObj.transportMode) {
            spinnerMap[i.mode] = i.id
            transportSpinnerList.add(i.mode)
        }

        val voiceLinearLayout = findViewById<LinearLayout>(R.id.voiceCheckBoxLl)
        val alertData: String? = prefs?.getString("alertData", "")

        val alertDataObj =
            gson.fromJson(
                alertData,
                AlertData::class.java
            )
        Log.d("alertData", alertData)

        // One checkbox per voice type is built at runtime and appended to the layout, so the
        // number of checkboxes follows the stored alert data.
        for (i in alertDataObj.voiceType) {
            voiceMap[i.displayName] = i.id

            val checkBox = CheckBox(this)
            checkBox.layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            checkBox.text = i.displayName
            voiceLinearLayout.addView(checkBox)
            // Only turning a box on changes voiceTypeId, and turning one off leaves the last id in
            // place. With boxes A (id 1) and B (id 2), checking A and then B sends 2, and
            // unchecking B afterwards still sends 2.
            checkBox.setOnCheckedChangeListener(object :
                CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        Log.d("checked", checkBox.text.toString())
                        if (checkBox.text.toString() == i.displayName) {
                            Log.d("id",i.id.toString())
                            voiceTypeId?.id = i.id
                        }
                    }
                }

            })
        }

        positionSpinner = findViewById(R.id.positionSpinner)
        rUserName = findViewById(R.id.rUserName)
        rUserPhone = findViewById(R.id.rUserPhone)
        rBaseLocation = findViewById(R.id.rBaseLocation)
        rBaseLocation2 = findViewById(R.id.rBaseLocation2)
        registerAsVoiceSaveBtn = findViewById(R.id.registerAsVoiceSaveBtn)

        // The user's name, id and phone come from this stored User, are shown above and are copied
        // into the request on save.
        val userData = prefs?.getString("userData", "")!!
        val userDataObj =
            gson.fromJson<User>(
                userData,
                User::class.java
            )

        val displayUserName =
            "Hey " + userDataObj.userName + ", Thanks for taking the first step to become a VoICE. "
        rUserName?.text = displayUserName
        rUserPhone?.text = userDataObj?.phoneNumber

        // Stored only when the launching intent carries it; otherwise it stays empty.
        if(this.intent.hasExtra("userId")) {
            userId = intent.getStringExtra("userId")!!
        }

        val adapter =
            ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                transportSpinnerList
            )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        positionSpinner!!.adapter = adapter
        val autocompleteFragment =
            supportFragmentManager.findFragmentById(R.id.rBaseLocationValue) as AutocompleteSupportFragment

        // LAT_LNG is requested here because the selection handler reads place.latLng with a
        // non-null assertion.
        autocompleteFragment.setPlaceFields(
            listOf(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.LAT_LNG
            )
        )

        val autocompleteViewFragmentView1 = autocompleteFragment.view
        autocompleteViewFragmentView1?.setBackgroundResource(R.drawable.rounded_edit_text)

        rBaseMap1 = supportFragmentManager.findFragmentById(R.id.rBaseMap1) as SupportMapFragment?
        autocompleteFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onPlaceSelected(place: Place) {
                // The map is fetched asynchronously, so the coordinates are stored only once the
                // map is ready, not at the moment the place is chosen.
                rBaseMap1?.getMapAsync(object : OnMapReadyCallback {
                    override fun onMapReady(googleMap: GoogleMap) {
                        Log.d("test place", place.name)
                        // Removing the earlier marker keeps a single marker for base location 1
                        // when the user picks again.
                        if (mCurrLocationMarker != null) {
                            mCurrLocationMarker?.remove()
                        }

                        googleMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                this@VoiceRegistrationActivity,
                                R.raw.map_style
                            )
                        )

                        // Coordinates are stored with Double.toString, so a latitude of 12.97
                        // becomes the string "12.97".
                        val latLng = place.latLng!!
                        baseLatitude1 = latLng.latitude.toString()
                        baseLongitude1 = latLng.longitude.toString()

                        val markerOptions = MarkerOptions()
                        markerOptions.position(latLng)
                        markerOptions.title("Base Location 1")

                        mCurrLocationMarker = googleMap.addMarker(markerOptions)
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(place.latLng))
                        // Centres on the place first, then animates to zoom level 12.
                        googleMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(place.latLng, 12.0f)
                        )
                    }
                })
            }
            // A search failure only logs and shows a toast, so any coordinates stored earlier stay
            // unchanged.
            override fun onError(status: Status) {
                Log.e("Error: ", status.statusMessage)
                Toast.makeText(
                    this@VoiceRegistrationActivity,
                    getString(R.string.on_failure_message),
                    Toast.LENGTH_LONG
                ).show()
            }
        })

        val autocompleteFragment2 =
            supportFragmentManager.findFragmentById(R.id.rBaseLocation2Value) as AutocompleteSupportFragment
        autocompleteFragment2.setPlaceFields(
            listOf(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.LAT_LNG
            )
        )

        rBaseMap2 = supportFragmentManager.findFragmentById(R.id.rBaseMap2) as SupportMapFragment?

        val autocompleteViewFragmentView2 = autocompleteFragment2.view
        autocompleteViewFragmentView2?.setBackgroundResource(R.drawable.rounded_edit_text)

        // Mirrors the first field for base location 2, with its own map, marker field and
        // coordinate strings, so the two picks never overwrite each other.
        autocompleteFragment2.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onPlaceSelected(place: Place) {
                rBaseMap2?.getMapAsync(object : OnMapReadyCallback {
                    override fun onMapReady(googleMap: GoogleMap) {
                        Log.d("test place", place.name)
                        if (mCurrLocationMarker2 != null) {
                            mCurrLocationMarker2?.remove()
                        }

                        googleMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                this@VoiceRegistrationActivity,
                                R.raw.map_style
                            )
                        )

                        val latLng = place.latLng!!
                        baseLatitude2 = latLng.latitude.toString()
                        baseLongitude2 = latLng.longitude.toString()

                        val markerOptions = MarkerOptions()
                        markerOptions.position(latLng)
                        markerOptions.title("Base Location 2")

                        mCurrLocationMarker2 = googleMap.addMarker(markerOptions)
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(place.latLng))
                        googleMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(place.latLng, 12.0f)
                        )
                    }
                })
            }

            override fun onError(status: Status) {
                Log.e("Error: ", status.statusMessage)
                Toast.makeText(
                    this@VoiceRegistrationActivity,
                    getString(R.string.on_failure_message),
                    Toast.LENGTH_LONG
                ).show()
            }

        })

        // The request goes out only when the email, both base locations and a transport mode are
        // present; otherwise a toast asks for all details.
        registerAsVoiceSaveBtn?.setOnClickListener {

            progressBar?.visibility = View.VISIBLE
            // Blocks touches on the window while the request is in flight. Each branch below
            // clears this flag again, so any new exit path added here must clear it too.
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

            if (rUserEmailValue?.text.toString().isNotBlank() &&
                baseLatitude1.isNotBlank() && baseLongitude1.isNotBlank()
                && baseLatitude2.isNotBlank() && baseLongitude2.isNotBlank()
                && positionSpinner?.selectedItem.toString().isNotBlank()
            ) {

                userDetails?.userName = userDataObj.userName
                userDetails?.id = userDataObj.id
                userDetails?.phoneNumber = userDataObj.phoneNumber
                userDetails?.email = rUserEmailValue?.text.toString()
                // A save after a failed one sends this choice afresh, not appended to the last.
                userDetails?.voiceType?.clear()
                userDetails?.voiceType?.add(voiceTypeId!!)
                // The selected name is mapped back to its id through spinnerMap. The non-null
                // assertion means the name must be one of those added in onCreate.
                val transportId = spinnerMap[positionSpinner?.selectedItem.toString()]
                userDetails?.transportMode = transportId!!
                // The same two Location objects are reused on each save and overwritten before
                // being added back to the list.
                baseLoc1?.latitude = baseLatitude1
                baseLoc1?.longitude = baseLongitude1
                baseLoc2?.latitude = baseLatitude2
                baseLoc2?.longitude = baseLongitude2
                userDetails?.baseLocations?.clear()
                userDetails?.baseLocations?.add(baseLoc1!!)
                userDetails?.baseLocations?.add(baseLoc2!!)
                // The token is passed alongside the body; how it reaches the server is set by
                // ApiUtils.
                val userVolunteer = ApiUtils.apiService.
                registerAsVoiceV2(userDetails!!, idToken)

                // Retrofit on Android delivers these callbacks on the main thread, so they can
                // update views directly.
                userVolunteer.enqueue(object : Callback<ResponseBody?> {
                    override fun onFailure(
                        call: Call<ResponseBody?>,
                        t: Throwable
                    ) { // Log error here since request failed
                        progressBar?.visibility = View.GONE
                        this@VoiceRegistrationActivity.window.clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )
                        Log.e("error:", t.toString())
                        Toast.makeText(
                            this@VoiceRegistrationActivity,
                            "Something went wrong. Please try again later",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    override fun onResponse(
                        call: Call<ResponseBody?>,
                        response: Response<ResponseBody?>
                    ) {
                        // Only 2xx responses reach this branch; all other status codes fall
                        // through to the error handling below.
                        if (response.isSuccessful) {
                            progressBar?.visibility = View.GONE
                            this@VoiceRegistrationActivity.window.clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            )
                            // Expects a JSON body with a "data" field, and that field's text
                            // replaces the stored userData.
                            val jsonObject = JSONObject(response.body()?.string())
                            // Gson serialises a String as a quoted JSON string literal. For
                            // example, a data value of {"a":1} is passed on as the text
                            // "{\"a\":1}", with the outer quotes included.
                            val data: String = gson.toJson(jsonObject.getString("data"))
                            // These are two separate edits applied in order, so the second put
                            // leaves the new value stored.
                            prefs?.edit()?.remove("userData")?.apply()
                            prefs?.edit()?.putString("userData", jsonObject.getString("data"))
                                ?.apply()


                            Toast.makeText(
                                this@VoiceRegistrationActivity,
                                getString(R.string.user_registered_as_voice),
                                Toast.LENGTH_LONG
                            ).show()
                            // MapActivity receives the quoted string built above under the
                            // userData extra, not the raw text kept in preferences.
                            val intent = Intent(this@VoiceRegistrationActivity, MapActivity::class.java)
                            intent.putExtra("userData",data)
                            startActivity(intent)
                        } else {
                            progressBar?.visibility = View.GONE
                            this@VoiceRegistrationActivity.window.clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            )
                            // Expects the error body to be JSON with an "errorMessage" string; any
                            // other body (a gateway's error page, say) shows the general failure
                            // message.
                            var errorMessage = getString(R.string.on_failure_message)
                            // A null error body trips the non-null assertion, and that also lands
                            // in the catch below, so any failure here keeps the default text.
                            try {
                                val jsonObject =
                                    JSONObject(response.errorBody()!!.string()) // getting error message from response
                                Log.d("error: ", jsonObject.toString())
                                errorMessage = jsonObject.getString("errorMessage")
                            } catch (e: Exception) {
                                Log.d("exception", e.toString())
                            }

                            Toast.makeText(
                                this@VoiceRegistrationActivity,
                                errorMessage,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })
            } else {
                // A failed check undoes the progress bar and the touch block set at the start of
                // the click, so the user can correct the form.
                progressBar?.visibility = View.GONE
                this@VoiceRegistrationActivity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                Toast.makeText(
                    this@VoiceRegistrationActivity,
                    getString(R.string.fill_all_details),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * These hold the markers from the previous pick on each map, and the place handlers remove
     * them before adding a new one.
     */
    internal var mCurrLocationMarker: Marker? = null
    internal var mCurrLocationMarker2: Marker? = null

    /**
     * Makes the toolbar's up arrow behave like the back button, returning true to mark the
     * navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
