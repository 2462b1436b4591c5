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
    val timer: StopTimerClickListener
): Callback<IncidentStatusUpdate> {

    /**
     * On failure the timer screen, the saved incidentId and the in-memory incidentId are all left
     * as they were.
     */
    override fun onFailure(call: Call<IncidentStatusUpdate>, t: Throwable) {
        timer.activity.timerProgressBar?.visibility = View.INVISIBLE
        Log.e("error:", t.toString())
        Toast.makeText(timer.activity, timer.activity.getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
    }

    override fun onResponse(
        call: Call<IncidentStatusUpdate>,
        response: Response<IncidentStatusUpdate>
    ) {
        timer.activity.timerProgressBar?.visibility = View.INVISIBLE
        val dto = response.body()

        // Success and error responses both clear the stored and in-memory incidentId and return to
        // the raise-alert screen.
        if (response.isSuccessful) {
            timer.activity.raiseAlertLayout!!.visibility = View.VISIBLE
            timer.activity.timerLayout!!.visibility = View.INVISIBLE
            timer.activity.prefs?.edit()?.remove("incidentId")?.apply()
            timer.activity.incidentId = 0
        } else {
            timer.activity.timerProgressBar?.visibility = View.INVISIBLE
            // An error body that is not a JSON object (a gateway's error page, say) is only
            // logged; the local response hides the Retrofit parameter.
            try {
                val body = response.errorBody()!!.string()
                val response: JSONObject? = JSONObject(body)
                Log.d("error: ", response.toString())
            } catch (e: Exception) {
                Log.d("exception", e.toString())
            }
            timer.activity.raiseAlertLayout!!.visibility = View.VISIBLE
            timer.activity.timerLayout!!.visibility = View.INVISIBLE
            timer.activity.prefs?.edit()?.remove("incidentId")?.apply()
            timer.activity.incidentId = 0
        }
    }
}
