/*
 * Runs when the user taps YES on a new alert. The click builds a status update and enqueues it,
 * and Retrofit later calls back this same object with either the reply or the failure.
 */
package com.elririo.voice.map

import android.content.DialogInterface
import android.util.Log
import android.widget.Toast

import com.elririo.voice.R
import com.elririo.voice.models.NotificationAcceptResponse
import com.elririo.voice.util.Util

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * YES of the "Alert Raised" dialog: accepts the alert, then opens the responder screen.
 */
class NewIncidentYesListener(
    val activity: MapActivity,
    val incidentId: Int?
): DialogInterface.OnClickListener, Callback<NotificationAcceptResponse> {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The body carries the incident id as text and the status ACCEPTED. If the activity has no
        // apiService the call is null and nothing is sent.
        val body: HashMap<String, String> = HashMap()
        body.put("incidentId", incidentId.toString())
        body.put("status", "ACCEPTED")
        val call = activity.apiService?.updateNotificationStatus(body, activity.idToken)
        call?.enqueue(this)
    }

    override fun onFailure(call: Call<NotificationAcceptResponse>, t: Throwable) {
        Log.e("error:", t.toString())
        Toast.makeText(activity, activity.getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
    }

    override fun onResponse(
        call: Call<NotificationAcceptResponse>,
        response: Response<NotificationAcceptResponse>
    ) {
        val accept = response.body()
        // Acceptance needs both an HTTP success and an empty errorMessage. A non-empty
        // errorMessage is shown as it stands, and a failed HTTP reply goes to Util's error toast.
        if (response.isSuccessful) {
            if (accept?.errorMessage == "") {
                activity.volunteerOutput("ACCEPTED")
            } else {
                Toast.makeText(activity, accept?.errorMessage, Toast.LENGTH_LONG).show()
            }
        } else {
            Util.toastErrorMessage(activity, response.errorBody())
        }
    }
}
