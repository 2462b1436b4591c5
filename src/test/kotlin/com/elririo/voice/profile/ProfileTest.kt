/*
 * Exercises ProfileActivity against the in-process server. It covers what the screen shows for a
 * registered voice (details, initials, status badge, voice types, base-location maps), the route
 * to voice registration, the permission gate before the picture dialog, uploading a gallery or
 * camera picture, deleting it, and logging out. Setup calls go through ApiUtils.apiService, and
 * each test signs in again before launching the screen. picture backs a content uri with a real
 * PNG through the shadow ContentResolver, and dp reads fields back from the server's user under a
 * lock.
 */
package com.elririo.voice.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.models.Location
import com.elririo.voice.models.RegisterAsVolunteer
import com.elririo.voice.models.UpdateUser
import com.elririo.voice.models.VoiceTypeId
import com.elririo.voice.registration.LoginActivity
import com.elririo.voice.registration.VoiceRegistrationActivity
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The profile screen — details, badge, voice types, base maps, picture, log out. */
class ProfileTest : AppTest() {
    private val api get() = ApiUtils.apiService


    /**
     * asString fails if the field is missing or JSON null.
     */
    private fun dp(phone: String, field: String) = synchronized(server) { server.user(phone)!!.json.get(field).asString }

    /** Tap the picture and choose an item of the "Edit Profile Picture" dialog (0 change, 1 delete). */
    private fun choose(a: ProfileActivity, item: Int) {
        // Permissions are granted before the click, so the click opens the dialog instead of a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.findViewById<View>(R.id.pUserIcon).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Edit Profile Picture", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        shadowOf(dialog.listView).performItemClick(item)
    }

    /** A picture file that [uri]'s row names in its DATA column, as a gallery or camera app leaves it. */
    private fun picture(a: ProfileActivity, uri: Uri): File {
        // A real 4x4 PNG, so the uploaded copy can be compared byte for byte.
        val file = File.createTempFile("face", ".png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // A query on uri returns one row whose DATA column is the file path, and opening uri
        // streams the same file.
        shadowOf(a.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(MediaStore.Images.Media.DATA)); setResults(arrayOf(arrayOf<Any>(file.path))) })
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return file
    }

    @Test
    fun profileShowsDetailsBadgeVoiceTypesAndBaseLocations() {
        val token = signIn("9300000201", "Kavya Menon")
        // The first VoiceTypeId keeps its default id and the second has id 2. The screen lists the
        // two as "Doctor, Nurse".
        api.registerAsVoiceV2(RegisterAsVolunteer().apply {
            id = server.user("9300000201")!!.id; email = "kavya@example.org"; transportMode = 2
            voiceType.addAll(listOf(VoiceTypeId(), VoiceTypeId().apply { id = 2 }))
            baseLocations.addAll(listOf(Location().apply { latitude = "26.1"; longitude = "79.1" }, Location().apply { latitude = "26.3"; longitude = "78.9" }))
        }, token).execute()
        // Signing in again after registering, so the stored user reflects the registration before
        // the screen opens.
        signIn("9300000201", "Kavya Menon")
        val a = launch(ProfileActivity::class.java).get()
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        // The initials KM are the first letters of the two name words. The phone is shown with its
        // +91 prefix.
        assertEquals(listOf("Kavya Menon", "+919300000201", "kavya@example.org", "Volunteer", "KM"),
            listOf(text(R.id.pUserName), text(R.id.pUserPhone), text(R.id.pUserEmail), text(R.id.pUserType), text(R.id.imageViewText)))
        assertEquals("Doctor, Nurse", text(R.id.pVoiceType).trim())
        val status = a.findViewById<TextView>(R.id.pUserStatus)
        assertEquals("Waiting for approval", status.text.toString())
        assertEquals(R.drawable.rounded_text_view_lavender, shadowOf(status.background).createdFromResId)
        // Idling the main looper lets the map fragments receive their maps and add markers.
        shadowOf(Looper.getMainLooper()).idle()
        fun markers(id: Int) = (a.supportFragmentManager.findFragmentById(id) as SupportMapFragment).googleMap.markers.map { it.title to it.position }
        // Each base location has its own map fragment holding one titled marker at the parsed
        // coordinates.
        assertEquals(listOf("Base Location 1" to LatLng(26.1, 79.1)), markers(R.id.pBaseLocation1))
        assertEquals(listOf("Base Location 2" to LatLng(26.3, 78.9)), markers(R.id.pBaseLocation2))
    }

    /** A voice with one base location sees that one, and not the missing second. */
    @Test
    fun oneBaseLocationIsShownWithoutTheSecond() {
        val token = signIn("9300000208", "Nila Bose")
        api.registerAsVoiceV2(RegisterAsVolunteer().apply {
            id = server.user("9300000208")!!.id; email = "nila@example.org"; transportMode = 1
            baseLocations.add(Location().apply { latitude = "26.1"; longitude = "79.1" })
        }, token).execute()
        signIn("9300000208", "Nila Bose")
        val a = launch(ProfileActivity::class.java).get()
        // Only the first location panel is shown when one base location exists.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.pLocation1, R.id.pLocation2).map { a.findViewById<View>(it).visibility })
    }

    @Test
    fun registeredUserOpensVoiceRegistration() {
        signIn("9300000206", "Tara Sen")
        val a = launch(ProfileActivity::class.java).get()
        // A user who has only signed in sees the raw status REGISTERED and no volunteer details.
        // The register button passes the user id as a string extra.
        assertEquals("REGISTERED", a.findViewById<TextView>(R.id.pUserStatus).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.volunteerDetailsRl).visibility)
        a.findViewById<View>(R.id.registerAsVoice).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertEquals("${server.user("9300000206")!!.id}", waitForStarted(VoiceRegistrationActivity::class.java).getStringExtra("userId"))
    }

    @Test
    fun pictureAsksForCameraAndStorageFirst() {
        signIn("9300000207", "Om Puri")
        val a = launch(ProfileActivity::class.java).get()
        a.findViewById<View>(R.id.pUserIcon).performClick()
        val asked = shadowOf(a).lastRequestedPermission
        // Camera, write storage and read storage are requested in that order.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            asked.requestedPermissions.toList())
        // 0 is PERMISSION_GRANTED, so only the camera is denied, and that alone gives the
        // "permission denied" toast.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, 0, 0))
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0, 0))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Edit Profile Picture", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun galleryPictureIsUploadedStoredOnTheUserAndShownNextTime() {
        signIn("9300000202", "Arjun Das")
        val a = launch(ProfileActivity::class.java).get()
        val picked = Uri.parse("content://com.example.gallery/pictures/7")
        val file = picture(a, picked)
        choose(a, 0)
        // The chooser is started for a result, and the picked uri comes back as the result's data.
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        // The upload counts as done once the user's dpFileName is the temp file's name and
        // userProfileData is stored.
        waitFor("the picture on the user") { dp("9300000202", "dpFileName") == file.name && prefs.contains("userProfileData") }
        assertEquals("profile", dp("9300000202", "dpBucketName"))
        // The stored object's key is the user id, a slash, then dpUuid, a dash and the file name,
        // in the "profile" bucket.
        val key = "${server.user("9300000202")!!.id}/${dp("9300000202", "dpUuid")}-${file.name}"
        val stored = api.getProfileImg(server.profileImgUrl + "profile", key, prefs.getString("idToken", "")!!, "image/png").execute()
        assertArrayEquals(file.readBytes(), stored.body()!!.bytes())
        val again = launch(ProfileActivity::class.java).get()
        // On a later launch the picture is shown, which hides the initials view as INVISIBLE.
        waitFor("the picture in place of the initials") { again.findViewById<View>(R.id.imageViewText).visibility == View.INVISIBLE }
    }

    /** The camera's result names no picture: the uri prepared for it is uploaded. */
    @Test
    fun aCameraPictureIsTakenFromThePreparedUri() {
        signIn("9300000209", "Ira Sen")
        val a = launch(ProfileActivity::class.java).get()
        choose(a, 0)
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        // The row prepared for the camera, which it wrote the picture to.
        a.image_uri = Uri.parse("content://com.example.camera/shots/1")
        val file = picture(a, a.image_uri!!)
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent())
        waitFor("the picture on the user") { dp("9300000209", "dpFileName") == file.name }
    }

    @Test
    fun deletePictureClearsItOnTheUser() {
        val token = signIn("9300000204", "Isha Pal")
        val id = server.user("9300000204")!!.id
        // The picture fields are written through the API, so the delete has something to clear.
        api.updateUserValues(id, UpdateUser().apply { dpFileName = "old.png"; dpBucketName = "profile"; dpUuid = "u-1" }, token).execute()
        val a = launch(ProfileActivity::class.java).get()
        choose(a, 1)
        assertEquals("Profile picture removed successfully", waitForToast())
        // The fields are set to empty strings, and the initials become visible again.
        waitFor("the picture cleared") { dp("9300000204", "dpFileName") == "" && dp("9300000204", "dpUuid") == "" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.imageViewText).visibility)
    }

    @Test
    fun logOutClearsTheSessionAndOpensLogin() {
        signIn("9300000205", "Dev Nair")
        val a = launch(ProfileActivity::class.java).get()
        a.findViewById<View>(R.id.logoutBtn).performClick()
        waitForStarted(LoginActivity::class.java)
        assertTrue(a.isFinishing)
        // Both idToken and isLoggedIn have to be removed.
        assertFalse(prefs.contains("idToken") || prefs.contains("isLoggedIn"))
    }
}
