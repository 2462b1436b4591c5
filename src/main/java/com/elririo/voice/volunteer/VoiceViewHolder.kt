/*
 * Binds one row of a volunteer list. bind first clears what a recycled row may still show. It then
 * builds initials from the user's name. It picks a colour and a picture path depending on whether
 * the row's user is the incident creator, the master or another volunteer. The profile picture is
 * fetched through the API and drawn as a circle with Glide. When fromVolunteer is set, a row gets
 * a call badge and dial taps only where the signed-in user (read from the "userData" preference)
 * is the master viewing the creator, or the creator viewing the master. imageCall links successive
 * binds, so a rebind cancels the previous picture request.
 */
package com.elririo.voice.volunteer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elririo.voice.BuildConfig
import com.elririo.voice.R
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.models.User
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The row layout is inflated without attaching it to parent, because RecyclerView attaches the
 * view itself.
 */
class VoiceViewHolder(inflater: LayoutInflater, parent: ViewGroup)
    : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_volunteers, parent, false)) {

    /**
     * Both prefs and gson are read again on every bind, so they always reflect the current stored
     * user.
     */
    var prefs: SharedPreferences? = null
    var gson: Gson = Gson()

    private var lVimage: ImageView? = null
    private var lVText: TextView? = null
    private var lVName: TextView? = null
    private var callBadge: TextView? = null
    private var lMaster: TextView? = null

    // userdata
    var userObj: User? = null

    // The picture request of the last bind; a rebind cancels it, so it cannot fill another row.
    private var imageCall: Call<ResponseBody>? = null

    /**
     * The view lookups run once per holder, and each later bind reuses them.
     */
    init {
        lVimage = itemView.findViewById(R.id.lvUserImg)
        lVText = itemView.findViewById(R.id.lvText)
        lVName = itemView.findViewById(R.id.lVName)
        callBadge = itemView.findViewById(R.id.callBadge)
        lMaster = itemView.findViewById(R.id.lMaster)
    }


    /**
     * createdByUser and masUser decide the row's role, and incidentId is dialled after the phone
     * number when a call tap is enabled.
     */
    fun bind(voiceData: User, mContext: Context, createdByUser: User, masUser: User, fromVolunteer: Boolean, incidentId: String) {

        val apiService = ApiUtils.apiService

        // A recycled row starts plain: no master label, call badge, dial tap or earlier picture,
        // with the initials showing.
        imageCall?.cancel()
        // Clearing the Glide target drops the picture that an earlier bind of this recycled view
        // loaded.
        Glide.with(mContext).clear(lVimage!!)
        lVText?.visibility = View.VISIBLE
        lMaster?.visibility = View.GONE
        callBadge?.visibility = View.GONE
        lVimage?.setOnClickListener(null)
        lVText?.setOnClickListener(null)

        // userName must be non-null here, because the !! throws otherwise.
        var name = voiceData.userName!!

        // split(" ") treats every single space as a separator, so "Asha  Rao" with two spaces
        // gives ["Asha", "", "Rao"] and falls to the two-letter branch as "As".
        var userSplit: List<String> = name.split(" ")

        // initials shown when no profile image is available
        if (userSplit.size > 1 && userSplit[1] != "") {
            // Two words give their first letters, so "Asha Rao" becomes "AR" (" Rao", with a
            // leading space, gives "R").
            name = "${userSplit[0].take(1)}${userSplit[1].take(1)}"
        } else {
            // A single word, or a name with a trailing space such as "Asha ", gives its first two
            // characters ("As"); a one-letter name gives that letter.
            name = "${userSplit[0].take(2)}"

        }

        prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        gson = Gson()
        // userObj can come back null, and the dial and "You" checks below are then skipped.
        userObj = gson.fromJson(prefs?.getString("userData", ""), User::class.java)
        val idToken = prefs?.getString("idToken", "")!!

        var fullUserImgUrl = ""
        var bucketName: String? = ""

        // The creator test runs first, and the master branch also requires master and creator to
        // differ, so a user who is both is styled as the creator.
        if (voiceData.id == createdByUser.id) {

            // creator

            lVText?.background = ContextCompat.getDrawable(mContext, R.drawable.rounded_text_view_color_green)


            // The path is "<id>/<dpUuid>-<dpFileName>", so id 42, uuid "u1" and file "a.png" give
            // "42/u1-a.png".
            fullUserImgUrl = "${(createdByUser.id).toString()}/${createdByUser.dpUuid}-${createdByUser.dpFileName}"
            bucketName = createdByUser.dpBucketName
        } else if (voiceData.id == masUser.id && masUser.id != createdByUser.id) {

            // master

            fullUserImgUrl = "${(masUser.id).toString()}/${masUser.dpUuid}-${masUser.dpFileName}"
            bucketName = masUser.dpBucketName

            lMaster?.visibility = View.VISIBLE

            lVText?.background = ContextCompat.getDrawable(mContext, R.drawable.rounded_text_view_color_primary)

        } else {
            // volunteer

            lVText?.background = ContextCompat.getDrawable(mContext, R.drawable.rounded_text_view_color_gray)

            fullUserImgUrl = "${(voiceData.id).toString()}/${voiceData.dpUuid}-${voiceData.dpFileName}"
            bucketName = voiceData.dpBucketName


        }

        // The bucket name is appended to the base URL from the build config to form the request's
        // base.
        val imgUrl = BuildConfig.PROFILE_IMG_URL + bucketName


        // Without a dpUuid no request is made, and the initials left visible by the reset stay on
        // the row.
        if (voiceData.dpUuid != null) {
            imageCall = apiService.getProfileImg(imgUrl, fullUserImgUrl, idToken, "image/png")
            imageCall!!.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {


                    val responseBody = response.body()

                    if (response.isSuccessful) {

                        // The response stream is decoded to a Bitmap here and handed to Glide,
                        // which crops it to a circle.
                        val bmp: Bitmap? = BitmapFactory.decodeStream(responseBody?.byteStream())

                        // INVISIBLE, unlike GONE, keeps the initials view's space in the row
                        // layout while the picture shows.
                        lVText?.visibility = View.INVISIBLE

                        Glide
                                .with(mContext)
                                .asBitmap()
                                .load(bmp)
                                .apply(RequestOptions.circleCropTransform())
                                .into(lVimage!!)


                    } else {

                        // show initials instead
                        lVText?.visibility = View.VISIBLE


                    }
                }

                // On failure, a cancelled request's too, the row keeps whatever it already shows.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e("error:",t.toString())
                }

            })
        }


        // selecting specific users to call on own userProfile
        if (userObj != null) {

            // user is creator
            if ((userObj!!.id == masUser.id && fromVolunteer) && (masUser.id != createdByUser.id && voiceData.id == createdByUser.id)) {
                callBadge?.visibility = View.VISIBLE

                lVimage?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // ACTION_DIAL only opens the dialer with the number filled in. Uri.encode
                        // escapes the trailing "#" so it is not read as a URI fragment. NEW_TASK
                        // is set because mContext is a plain Context and need not be an Activity.
                        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(ApiUtils.exoTelNumber + incidentId + "#")))
                        callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        mContext.startActivity(callIntent)
                    }
                })

                lVText?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {

                        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(ApiUtils.exoTelNumber + incidentId + "#")))
                        callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        mContext.startActivity(callIntent)

                    }
                })
            }

            // user is master
            if ((userObj!!.id == createdByUser.id && fromVolunteer) && (voiceData.id == masUser.id)) {
                callBadge?.visibility = View.VISIBLE

                lVimage?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(ApiUtils.exoTelNumber + incidentId + "#")))
                        callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        mContext.startActivity(callIntent)
                    }
                })

                lVText?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {

                        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(ApiUtils.exoTelNumber + incidentId + "#")))
                        callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        mContext.startActivity(callIntent)

                    }
                })
            }

        }


        // The initials are set after the branches above; they show unless a loaded picture hides
        // them.
        lVText?.text = name

        // show you if logged in user is the one on the profile
        if (userObj != null && userObj!!.id == voiceData.id) {
            lVName?.text = "You"
        } else {

            lVName?.text = voiceData.userName

        }

    }


}
