/*
 * Turns a location result into an alert. onSuccess fills the shared IncidentRequestByType with
 * coordinates, type and language and sends it, and Retrofit then calls this same object back with
 * the reply. The request object is changed in place, so the caller's instance keeps these values
 * afterwards. On success the activity gets the new incident id and its countdown. A network
 * failure hides the progress bar and shows a toast.
 */
package com.elririo.voice.map

import android.location.Location
import android.util.Log
import android.view.View
import android.widget.Toast

import com.elririo.voice.R
import com.elririo.voice.models.IncidentRequestByType
import com.elririo.voice.models.IncidentResponseByType
import com.elririo.voice.util.Util
import com.google.android.gms.tasks.OnSuccessListener


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Raises the alert at the device's last location. With no location it uses the last fix that
 * the location callback stored under updatedLatitude and updatedLongitude.
 */
class RaiseAlertLocationListener(
    val activity: MapActivity,
    val requestByType: IncidentRequestByType,
    val incidentTypeId: Int,
    val preferredLanguage: Int
): OnSuccessListener<Location?>, Callback<IncidentResponseByType> {

    override fun onSuccess(location: Location?) {
        if (location != null) {
            // Coordinates travel as decimal text, so a latitude of 26.5 is sent as "26.5".
            requestByType.latitude = location.latitude.toString()
            requestByType.longitude = location.longitude.toString()
        } else {
            requestByType.latitude = activity.prefs?.getString("updatedLatitude", "")!!
            requestByType.longitude = activity.prefs?.getString("updatedLongitude", "")!!
        }
        requestByType.incidentTypeId = incidentTypeId
        // 0 means no language was picked, so preferedLanguageId stays null.
        if (preferredLanguage != 0) {
            requestByType.preferedLanguageId = preferredLanguage
        }

        // The request is sent only after all its fields are set. If the activity has no apiService
        // the call is null and nothing is sent.
        val call = activity.apiService?.createIncidentBasedOnType(requestByType, activity.idToken)
        call?.enqueue(this)
    }

    override fun onFailure(call: Call<IncidentResponseByType>, t: Throwable) {
        activity.progressBar?.visibility = View.GONE
        Log.e("error:", t.toString())
        Toast.makeText(activity, activity.getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
    }

    /**
     * An empty errorMessage is the success signal. The new incident is stored with the time it
     * was raised, which startTimerForPublished reads, and the countdown starts.
     */
    override fun onResponse(
        call: Call<IncidentResponseByType>,
        response: Response<IncidentResponseByType>
    ) {
        // The progress bar is hidden first, whatever the reply holds.
        activity.progressBar?.visibility = View.GONE
        val incident = response.body()
        if (response.isSuccessful) {
            if (incident?.errorMessage == "") {
                activity.incidentId = incident.id
                // The two edits each apply on their own. apply updates the in-memory preferences
                // at once, so both keys are readable before startTimer runs.
                activity.prefs?.edit()?.putInt("incidentId", incident.id)?.apply()
                activity.prefs?.edit()?.putLong("currentTimeStamp", System.currentTimeMillis())?.apply()
                activity.startTimer()
            } else {
                Toast.makeText(activity, incident?.errorMessage, Toast.LENGTH_LONG).show()
            }
        } else {
            Util.toastErrorMessage(activity, response.errorBody())
        }
    }
}
