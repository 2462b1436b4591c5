/*
 * Shows the signed-in user's profile from the user JSON cached in default SharedPreferences under
 * "userData", and sends the cached "idToken" with every API request. onCreate fills the views,
 * draws up to two base-location maps and wires the logout, volunteer-registration and picture
 * buttons. Changing the picture runs through an icon tap, a permission check, selectPicture,
 * changeImage's chooser, then an upload in onActivityResult, and finally updateUser, which records
 * the new image key. updateUser caches its response as "userProfileData", and getProfileImage
 * prefers that copy on the next load. Logout clears every preference once the server call returns,
 * whatever the outcome, and both back and up start MapActivity.
 */
package com.elririo.voice.profile

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.elririo.voice.BuildConfig
import com.elririo.voice.R
import com.elririo.voice.interfaces.AlertVoiceApiService
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.map.MapActivity
import com.elririo.voice.models.UpdateUser
import com.elririo.voice.models.User
import com.elririo.voice.registration.LoginActivity
import com.elririo.voice.registration.VoiceRegistrationActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson

import java.io.File
import java.util.ArrayList
import java.util.UUID

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

/**
 * Holds all screen state in nullable fields that are filled in onCreate and then shared by the
 * network callbacks, the dialogs and onActivityResult.
 */
class ProfileActivity : AppCompatActivity() {

    var pUserIcon: ImageView? = null
    var pUserName: TextView? = null
    var pUserStatus: TextView? = null
    var pUserType: TextView? = null
    var pUserPhone: TextView? = null
    var pUserEmail: TextView? = null
    var pBaseLocation1: SupportMapFragment? = null
    var pBaseLocation2: SupportMapFragment? = null
    var pUserText: TextView? = null
    var registerAsVoice: Button? = null
    var pVoiceIdValue: TextView? = null
    var pTransportValue: TextView? = null
    var volunteerDetailsRl: RelativeLayout? = null
    var logoutBtn: Button? = null
    var apiService: AlertVoiceApiService? = null
    var progressBar: ProgressBar? = null
    var pLocation1: TextView? = null
    var pLocation2: TextView? = null
    var toolbar: Toolbar? = null
    var toolbarTitle: TextView? = null
    internal var mCurrLocationMarker: Marker? = null
    internal var mCurrLocationMarker2: Marker? = null
    /**
     * The user parsed once in onCreate; getProfileImage falls back to it, and the initials are
     * rebuilt from its userName when the image request fails.
     */
    var userData: User? = null
    var gson: Gson = Gson()

    var prefs: SharedPreferences? = null
    /**
     * Sent as the auth argument to every API call here, and unwrapped with !! at each call site.
     */
    var idToken: String? = null
    /**
     * The user id kept as text; it is passed to VoiceRegistrationActivity as is and turned back
     * into an Int by updateUser.
     */
    var userId: String? = null

    /**
     * The MediaStore row that changeImage creates for the camera to write into; onActivityResult
     * falls back on it when the result carries no uri.
     */
    var image_uri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        apiService = ApiUtils.apiService
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // The stored user JSON is read once here, and every view below is filled from this parsed
        // copy rather than from the server.
        val data = prefs?.getString("userData", "")!!
        gson = Gson()
        userData = gson.fromJson(data, User::class.java)

        Log.d("user", data)
        userId = "${userData?.id}"
        idToken = prefs?.getString("idToken", "")!!
        // The image request starts before the views below are looked up; Retrofit delivers its
        // callback later on the main thread, by which time pUserIcon and pUserText are set.
        getProfileImage()

        val letterList: List<String> = ArrayList()
        // Initials come from the first two space-separated words, e.g. "Jane Doe" gives "JD" and
        // "Jane" gives "J"; a double space yields an empty second word, so only "J" is used. An
        // empty first word (a leading space) gives no letter of its own.
        val nameSplit = userData?.userName!!.split(" ")
        val nameLetters: String =
            if (nameSplit.size > 1 && nameSplit[1] != "") {
                "" + nameSplit[0].take(1) + nameSplit[1].take(1)
            } else {
                nameSplit[0].take(1)
            }
        progressBar = findViewById(R.id.progressBar)
        pUserText = findViewById(R.id.imageViewText)
        pUserText?.visibility = View.VISIBLE
        pUserText?.text = nameLetters

        pUserIcon = findViewById(R.id.pUserIcon)
        pUserName = findViewById(R.id.pUserName)
        pUserStatus = findViewById(R.id.pUserStatus)
        pUserType = findViewById(R.id.pUserType)
        pUserPhone = findViewById(R.id.pUserPhone)
        pUserEmail = findViewById(R.id.pUserEmail)
        pVoiceIdValue = findViewById(R.id.pVoiceIdValue)
        volunteerDetailsRl = findViewById(R.id.volunteerDetailsRl)
        pLocation1 = findViewById(R.id.pLocation1)
        pLocation2 = findViewById(R.id.pLocation2)
        logoutBtn = findViewById(R.id.logoutBtn)
        registerAsVoice = findViewById(R.id.registerAsVoice)

        // A missing profile level or an empty level shows the type alone; otherwise the label
        // joins type and level, e.g. type "Volunteer" and level "2" give "Volunteer - 2".
        if (userData?.userProfileLevel == null || userData?.userProfileLevel?.profileLevel?.level == "") {
            pUserType?.text = userData?.userProfileType?.profileType?.type
        } else {
            pUserType?.text =
                "${userData?.userProfileType?.profileType?.type} - ${userData?.userProfileLevel?.profileLevel?.level}"
        }
        if (userData?.userProfileType?.profileType?.type == "Volunteer") {
            val pVoiceType: TextView = findViewById(R.id.pVoiceType)
            pVoiceType.visibility = View.VISIBLE
            val array = userData?.userProfileType?.userVoiceType!!
            var text = ""

            // Joins the display names with ", " and puts a space after the last one, e.g. names A
            // and B give "A, B ". The text is reassigned on each pass, so the view ends with the
            // full list; an empty list leaves the layout's own text.
            for ((i, voiceString) in array.withIndex()) {
                text += if (i != array.size - 1) {
                    "${voiceString.voiceType.displayName}, "
                } else {
                    "${voiceString.voiceType.displayName} "
                }
                pVoiceType.text = text
            }
        }
        pUserName?.text = userData?.userName
        pUserStatus?.text = userData?.userStatus?.userStatus?.status
        pUserPhone?.text = userData?.phoneNumber
        pUserEmail?.text = userData?.email

        val pVoiceId: TextView? = findViewById(R.id.pVoiceId)
        // The voice id label and value appear only when the id is not the empty string.
        if (userData?.alertVoiceId != "") {
            pVoiceId?.visibility = View.VISIBLE
            pVoiceIdValue?.visibility = View.VISIBLE
            pVoiceIdValue?.text = userData?.alertVoiceId
        }
        // Only a plain "User" whose status is "REGISTERED" is offered the volunteer registration
        // button, and that case hides the volunteer details block.
        if (userData?.userProfileType?.profileType?.type == "User") {
            if (userData?.userStatus?.userStatus?.status == "REGISTERED") {
                registerAsVoice?.visibility = View.VISIBLE
                volunteerDetailsRl?.visibility = View.GONE
            }
        }

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbarTitle = toolbar?.findViewById(R.id.toolbarTitle)
        toolbarTitle?.text = getString(R.string.profile)
        // Maps each status string to a rounded background colour. WAITING_FOR_APPROVAL also swaps
        // the raw status for a string resource, and any status not listed keeps the layout's
        // default background.
        when (userData?.userStatus?.userStatus?.status) {
            "REGISTERED" ->
                pUserStatus?.background =
                    ContextCompat.getDrawable(this, R.drawable.rounded_text_view_green)
            "APPROVED" ->
                pUserStatus?.background =
                    ContextCompat.getDrawable(this, R.drawable.rounded_text_view_green)
            "ON_HOLD" ->
                pUserStatus?.background =
                    ContextCompat.getDrawable(this, R.drawable.rounded_text_view_gray)
            "REJECTED" ->
                pUserStatus?.background =
                    ContextCompat.getDrawable(this, R.drawable.rounded_text_view_red)
            "WAITING_FOR_APPROVAL" -> {
                pUserStatus?.text = getString(R.string.waiting_for_approval)
                pUserStatus?.background =
                    ContextCompat.getDrawable(this, R.drawable.rounded_text_view_lavender)
            }
            "DISABLED" ->
                pUserStatus?.background =
                    ContextCompat.getDrawable(this, R.drawable.rounded_text_view_red)
        }
        if (userData?.userLocation != null && userData?.userLocation?.baseLocation1?.latitude != "") {
            pLocation1?.visibility = View.VISIBLE
            pBaseLocation1?.setMenuVisibility(true)
            pBaseLocation1 = supportFragmentManager
                .findFragmentById(R.id.pBaseLocation1) as SupportMapFragment?
            pBaseLocation1?.getMapAsync { googleMap ->
                mCurrLocationMarker?.remove()
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style))
                val latLng = LatLng(
                    userData?.userLocation?.baseLocation1?.latitude!!.toDouble(),
                    userData?.userLocation?.baseLocation1?.longitude!!.toDouble()
                )
                val markerOptions = MarkerOptions()
                markerOptions.position(latLng)
                markerOptions.title("Base Location 1")
                googleMap.addMarker(markerOptions)
                // The camera jumps to the point first and then animates to zoom 12, so the marker
                // ends up centred at street-area scale.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f))
            }
        } else {
            // With no first location, this path hides the second location too, but the next block
            // shows it again when its own latitude is set.
            pLocation1?.visibility = View.GONE
            pBaseLocation1?.view?.visibility = View.GONE
            pLocation2?.visibility = View.GONE
            pBaseLocation2?.view?.visibility = View.GONE
        }
        // This block runs after location 1; its else path hides only location 2.
        if (userData?.userLocation != null && userData?.userLocation?.baseLocation2?.latitude != "") {
            pLocation2?.visibility = View.VISIBLE
            pBaseLocation2?.setMenuVisibility(true)
            pBaseLocation2 = supportFragmentManager
                .findFragmentById(R.id.pBaseLocation2) as SupportMapFragment?
            pBaseLocation2?.getMapAsync { googleMap ->
                mCurrLocationMarker2?.remove()
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style))
                val latLng = LatLng(
                    userData?.userLocation?.baseLocation2?.latitude!!.toDouble(),
                    userData?.userLocation?.baseLocation2?.longitude!!.toDouble()
                )
                val markerOptions = MarkerOptions()
                markerOptions.position(latLng)
                markerOptions.title("Base Location 2")
                googleMap.addMarker(markerOptions)
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f))
            }
        } else {
            pLocation2?.visibility = View.GONE
            pBaseLocation2?.view?.visibility = View.GONE
        }

        logoutBtn?.setOnClickListener {
            logoutUser()
        }
        registerAsVoice?.setOnClickListener {
            // The registration screen receives the user id as the "userId" extra.
            val intent = Intent(this, VoiceRegistrationActivity::class.java)
            intent.putExtra("userId", userId)
            startActivity(intent)
        }
        //Open Gallery
        pUserIcon?.setOnClickListener {
            // The three permissions are requested together, so a single grant dialog covers both
            // the camera and the storage access needed for the picture flow.
            val readExternalStoragePermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            val permissions: Array<String> = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            // The edit dialog opens straight away only when the camera check and the write-storage
            // checks all pass; otherwise the permissions are requested first.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_DENIED
                &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_DENIED
            ) {
                selectPicture()
            } else {
                // When the system reports that the read-storage request was declined before, an
                // explanation dialog is shown first; both paths use MY_PERMISSIONS_REQUEST, so the
                // answer arrives in onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                ) {
                    val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
                    alertBuilder.setTitle("Gallery Permission Needed")
                    alertBuilder.setMessage("This app needs the Gallery and Camera permission. Please accept to access the functionality")
                    alertBuilder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            ActivityCompat.requestPermissions(
                                this@ProfileActivity,
                                permissions,
                                MY_PERMISSIONS_REQUEST
                            )
                        }
                    })
                    val alert: AlertDialog = alertBuilder.create()
                    alert.show()
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        MY_PERMISSIONS_REQUEST
                    )
                }
            }
        }
    }

    //API Call to Logout User
    fun logoutUser() {
        progressBar?.visibility = View.VISIBLE
        // The token goes to the logout endpoint; the screen is finished only in the callback, and
        // the spinner stays visible until then.
        apiService!!.logoutUser(idToken!!)
            .enqueue(object : retrofit2.Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        progressBar?.visibility = View.GONE
                        // On success, the login screen is started before the preferences are
                        // cleared below.
                        val intent = Intent(this@ProfileActivity, LoginActivity::class.java)
                        startActivity(intent)
                    } else {
                        // Expects a JSON error body with an errorMessage field; any other body
                        // shows the general failure message.
                        var errorMessage = getString(R.string.on_failure_message)
                        try {
                            val error = response.errorBody()!!.string()
                            val jsonError = JSONObject(error)
                            Log.d("error: ", jsonError.toString())
                            errorMessage = jsonError.getString("errorMessage")
                        } catch (e: Exception) {
                            Log.d("exception", e.toString())
                        }
                        progressBar?.visibility = View.GONE
                        Toast.makeText(
                            this@ProfileActivity,
                            errorMessage,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Both branches of onResponse reach this step, so the cached user, token and
                    // profile data are wiped and the screen is finished even when the server
                    // rejects the logout.
                    val editor: SharedPreferences.Editor =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                    editor.clear()
                    editor.apply()
                    finish()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e("error:", t.toString())
                    Toast.makeText(
                        this@ProfileActivity,
                        getString(R.string.on_failure_message),
                        Toast.LENGTH_LONG
                    ).show()
                    progressBar?.visibility = View.GONE
                    // A network failure also clears the preferences and finishes the screen, so
                    // the user ends up logged out locally either way.
                    val editor: SharedPreferences.Editor =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                    editor.clear()
                    editor.apply()
                    finish()
                }
            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // grantResults[0] matches CAMERA, the first entry of the requested array. The picture
        // dialog opens only if the camera is granted; the storage results are not consulted here.
        when (requestCode) {
            MY_PERMISSIONS_REQUEST -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        selectPicture()
                    }

                } else {
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show()
                }
                return
            }
        }
    }


    //Functions for Change and Delete Profile Picture
    fun selectPicture() {
        // Item index 0 leads to changeImage and any other index, which here can only be 1, leads
        // to deleteImage.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Edit Profile Picture")
        builder.setItems(
            arrayOf(
                "Change Profile Picture",
                "Delete Profile Picture"
            )
        ) { _, chosen ->
            Log.d("chosen", chosen.toString())
            if (chosen == 0) {
                changeImage()
            } else {
                deleteImage()
            }
        }
        val dialogue = builder.create()
        dialogue.show()
    }

    private fun changeImage() {
        // An empty MediaStore image row is inserted first so that the camera app has a known uri
        // to write to through EXTRA_OUTPUT; onActivityResult reads the picture back from
        // image_uri.
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "New Profile Picture")
        values.put(MediaStore.Images.Media.DESCRIPTION, "Alert - Camera")
        image_uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri)

        // The gallery pick is limited to JPEG and PNG; the camera intent is added as an extra
        // chooser entry, so a single chooser offers both sources.
        val pictureIntent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_PICK
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
        }
        val chooserIntent = Intent.createChooser(pictureIntent, "Select Picture")
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS, arrayOf<Intent>(captureIntent)
        )
        // The result comes back to onActivityResult with request code 1.
        startActivityForResult(chooserIntent, 1)
    }

    private fun deleteImage() {
        pUserText?.visibility = View.VISIBLE
        // The icon is cleared and the initials shown locally before the server confirms anything.
        pUserIcon?.setImageURI(Uri.EMPTY)
        progressBar?.visibility = View.VISIBLE
        // Empty uuid and file name clear the stored picture fields through updateUser, which
        // caches the server's reply as "userProfileData".
        updateUser("", "")
        // The toast appears right away and does not wait for the result of updateUser.
        Toast.makeText(this, "Profile picture removed successfully", Toast.LENGTH_SHORT).show()
    }


    //Get Profile Image Api Call
    private fun getProfileImage() {
        var dpBucketName: String?
        var dpPath: String?
        val userProfileData = prefs?.getString("userProfileData", "")!!
        // A blank string parses to null, so the userData fallback is used until updateUser has
        // cached a response.
        val userDetails = gson.fromJson(
            userProfileData,
            User::class.java
        )

        //Use the profile data saved after the last picture update if there is any,
        //otherwise fall back to userData
        if (userDetails != null) {
            dpBucketName = userDetails.dpBucketName

            val uuid: String = userDetails.dpUuid.toString()
            //make key with {userId}/{uuid}-{fileName}
            dpPath = "${userDetails.id}" + "/" + uuid + "-" + userDetails.dpFileName
        } else {
            dpBucketName = userData?.dpBucketName!!

            val uuid: String = userData?.dpUuid.toString()
            // For example, id 42, uuid "abc" and file "me.png" give the key "42/abc-me.png", the
            // same form that onActivityResult uploads under.
            dpPath = "${userData?.id}" + "/" + uuid + "-" + userData?.dpFileName
        }

        // The bucket name is the last path segment, e.g. "profile" gives PROFILE_IMG_URL + "profile".
        val url =
            BuildConfig.PROFILE_IMG_URL + dpBucketName.toString()

        progressBar?.visibility = View.VISIBLE
        // The bucket URL, the object key, the token and "image/png" are passed to getProfileImg;
        // the callback decides between the image and the initials.
        apiService?.getProfileImg(
            url,
            dpPath.toString(),
            idToken!!,
            "image/png"
        )
            ?.enqueue(object : retrofit2.Callback<ResponseBody> {
                // A network failure only hides the spinner, so the initials set in onCreate stay
                // visible.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    progressBar?.visibility = View.GONE
                    Log.e("error:", t.toString())
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: retrofit2.Response<ResponseBody>
                ) {
                    val body = response.body()

                    // The response body is decoded into a Bitmap, which Glide circle-crops into
                    // the icon, and the initials are hidden behind it.
                    if (response.isSuccessful) {
                        pUserText?.visibility = View.INVISIBLE

                        val inputStream = body?.byteStream()

                        val bitmap: Bitmap? = BitmapFactory.decodeStream(inputStream)

                        Glide.with(applicationContext).asBitmap().load(bitmap)
                            .apply(RequestOptions.circleCropTransform()).into(pUserIcon!!)
                        progressBar?.visibility = View.GONE
                    } else {
                        progressBar?.visibility = View.GONE
                        Log.d("error: ", response.message())
                        // On an error response the initials are rebuilt with the same
                        // first-two-words rule as onCreate and shown in place of the picture.
                        val nameSplit = userData?.userName!!.split(" ")
                        val nameLetters: String =
                            if (nameSplit.size > 1 && nameSplit[1] != "") {
                                "" + nameSplit[0].take(1) + nameSplit[1].take(1)
                            } else {
                                nameSplit[0].take(1)
                            }
                        val pUserText: TextView = findViewById(R.id.imageViewText)
                        pUserText.visibility = View.VISIBLE

                        pUserText.text = nameLetters
                    }
                }
            })
    }

    //When user moves from profile activity to map activity using back arrow button
    override fun onSupportNavigateUp(): Boolean {
        // Up starts MapActivity and returns true to mark the event as handled; this activity
        // itself is not finished here.
        startActivity(
            Intent(
                this,
                MapActivity::class.java
            )
        )
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var selectedImage: Uri? = null
        // The camera path writes to image_uri through EXTRA_OUTPUT, so when the result carries no
        // Intent, or one without a uri, the pre-inserted MediaStore uri stands in for the picked
        // image.
        if (data != null) {
            selectedImage = data.data ?: image_uri
        } else {
            Log.d("data null", "$image_uri")
            selectedImage = image_uri

        }
        // Any result but RESULT_CANCELED proceeds; requestCode is not checked, so every activity
        // result reaching this screen takes this path.
        if (resultCode != Activity.RESULT_CANCELED) {
            // The chosen image is shown at once, before the upload, and then Glide replaces it
            // with a circle-cropped copy.
            pUserIcon?.setImageURI(selectedImage)
            Glide.with(applicationContext).asBitmap().load(selectedImage)
                .apply(RequestOptions.circleCropTransform())
                .into(pUserIcon!!)
            pUserText?.visibility = View.INVISIBLE

            // The MediaStore DATA column gives a filesystem path for the uri, and the upload reads
            // the file from that path.
            val dataObj = arrayOf(MediaStore.Images.Media.DATA)
            val imageCursor =
                contentResolver.query(selectedImage, dataObj, null, null, null)
            imageCursor.moveToFirst()

            val idx =
                imageCursor.getColumnIndex(dataObj[0])

            val fileSourceString = imageCursor.getString(idx)
            imageCursor.close()

            // The file name is the last path segment, e.g. "/storage/emulated/0/DCIM/IMG_1.jpg"
            // gives "IMG_1.jpg".
            val tempSplit = fileSourceString.split("/")
            val fileName = tempSplit[tempSplit.size - 1]
            // A fresh uuid is made for each upload, so a repeated file name still gets a new key,
            // e.g. "42/<uuid>-IMG_1.jpg".
            val uuid: String = UUID.randomUUID().toString()

            val pictureFile = File(fileSourceString)
            // The body is labelled image/png whatever the picked file's real format is.
            val mediaType = "image/png".toMediaTypeOrNull()
            val fileBody = pictureFile.asRequestBody(mediaType)
            val dpPath = "${userId}" + "/" + uuid + "-" + fileName
            // The "profile" bucket here matches the dpBucketName that updateUser stores, so
            // getProfileImage later builds the same URL.
            val url =
                BuildConfig.PROFILE_IMG_URL + "profile"

            progressBar?.visibility = View.VISIBLE
            apiService?.putProfileImg(
                url, fileBody, dpPath,
                idToken!!
            )
                ?.enqueue(object : retrofit2.Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        progressBar?.visibility = View.GONE
                        Log.e("error:", t.toString())

                    }

                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: retrofit2.Response<ResponseBody>
                    ) {
                        val body = response.body()

                        if (response.isSuccessful) {
                            // Only after the upload succeeds are the uuid and file name saved on
                            // the user, so the stored key never points at a file that failed to
                            // upload.
                            updateUser(uuid, fileName)
                        } else {
                            progressBar?.visibility = View.GONE
                            // Upload errors are read from a "message" field, while updateUser
                            // reads "errorMessage"; a body without that field or that is not JSON
                            // shows the general failure text.
                            try {
                                val error = response.errorBody()!!.string()
                                val jsonError = JSONObject(error)
                                Log.d("error: ", jsonError.toString())
                                Toast.makeText(
                                    this@ProfileActivity,
                                    jsonError.getString("message"),
                                    Toast.LENGTH_LONG
                                ).show()
                            } catch (e: Exception) {
                                Log.d("exception", e.toString())
                                Toast.makeText(this@ProfileActivity, getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                })
        }
    }

    //Update the user info after updating profile picture
    fun updateUser(uuid: String, fileName: String) {
        // Always records the "profile" bucket; deleteImage calls this with empty strings and
        // onActivityResult with the values it just uploaded under.
        val updateUserData = UpdateUser()
        updateUserData.dpBucketName = "profile"
        updateUserData.dpFileName = fileName
        updateUserData.dpUuid = uuid

        // userId is parsed back to an Int for the path of the update call.
        apiService?.updateUserValues(userId!!.toInt(), updateUserData, idToken!!)
            ?.enqueue(object : retrofit2.Callback<User> {
                override fun onFailure(call: Call<User>, t: Throwable) {
                    progressBar?.visibility = View.GONE
                    Log.e("error:", t.toString())
                }

                override fun onResponse(call: Call<User>, response: retrofit2.Response<User>) {
                    val userDetails = response.body()
                    if (response.isSuccessful) {
                        // This local userData holds the JSON of the server's reply, not the field;
                        // it is cached as "userProfileData", which getProfileImage reads first on
                        // the next load.
                        val userData = gson.toJson(userDetails)
                        prefs?.edit()?.putString("userProfileData", userData)?.apply()
                        progressBar?.visibility = View.GONE
                    } else {
                        // A failed update caches nothing, so getProfileImage keeps using the
                        // earlier profile data or userData.
                        progressBar?.visibility = View.GONE
                        try {
                            val error = response.errorBody()!!.string()
                            val jsonError = JSONObject(error)
                            Log.d("error: ", jsonError.toString())
                            Toast.makeText(
                                this@ProfileActivity,
                                jsonError.getString("errorMessage"),
                                Toast.LENGTH_LONG
                            ).show()
                        } catch (e: Exception) {
                            Log.d("exception", e.toString())
                            Toast.makeText(this@ProfileActivity, getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
    }

    companion object {
        /**
         * The request code is shared by both permission requests in onCreate and checked in
         * onRequestPermissionsResult.
         */
        const val MY_PERMISSIONS_REQUEST = 1
    }

    /**
     * Back opens MapActivity, in the same way as the toolbar up arrow.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MapActivity::class.java)
        startActivity(intent)
    }
}
