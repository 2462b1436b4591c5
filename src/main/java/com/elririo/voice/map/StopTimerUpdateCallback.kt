/*
 * Handles the reply to a cancellation request. When no reply arrives, it only hides the progress
 * bar and shows a failure toast, so the timer layout and the incident stay as they were. Any HTTP
 * reply, success or error, ends the incident locally: the raise-alert layout returns, the saved
 * incidentId preference is removed and the activity's incidentId is set to 0.
 */
package com.elririo.voice.map

import android.util.Log
import android.view.View
import android.widget.Toast

import com.elririo.voice.R
import com.elririo.voice.models.IncidentStatusUpdate

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StopTimerUpdateCallback(
    val clickListener: StopTimerClickListener
): Callback<IncidentStatusUpdate> {

    override fun onFailure(call: Call<IncidentStatusUpdate>, t: Throwable) {
        clickListener.activity.timerProgressBar?.visibility = View.INVISIBLE
        Log.e("error:", t.toString())
        Toast.makeText(clickListener.activity, clickListener.activity.getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
    }

    override fun onResponse(
        call: Call<IncidentStatusUpdate>,
        response: Response<IncidentStatusUpdate>
    ) {
        clickListener.activity.timerProgressBar?.visibility = View.INVISIBLE
        val dto = response.body()

        // An error status is logged and then handled the same as success.
        if (response.isSuccessful) {
            clickListener.activity.raiseAlertLayout!!.visibility = View.VISIBLE
            clickListener.activity.timerLayout!!.visibility = View.INVISIBLE
            clickListener.activity.prefs?.edit()?.remove("incidentId")?.apply()
            clickListener.activity.incidentId = 0
        } else {
            clickListener.activity.timerProgressBar?.visibility = View.INVISIBLE
            // An error body that is not a JSON object (a gateway's error page, say) is only
            // logged; the local response hides the Retrofit parameter.
            try {
                // A missing error body throws here and is caught below, the same as a parse error.
                val body = response.errorBody()!!.string()
                val response: JSONObject? = JSONObject(body)
                Log.d("error: ", response.toString())
            } catch (e: Exception) {
                Log.d("exception", e.toString())
            }
            clickListener.activity.raiseAlertLayout!!.visibility = View.VISIBLE
            clickListener.activity.timerLayout!!.visibility = View.INVISIBLE
            clickListener.activity.prefs?.edit()?.remove("incidentId")?.apply()
            clickListener.activity.incidentId = 0
        }
    }
}
