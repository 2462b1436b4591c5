/*
 * Handles the reply to the published timer's time-out request. Every outcome hides the timer
 * progress bar and the timer layout and shows the raise-alert layout; only a successful HTTP reply
 * also shows a toast. Unlike the start timer's callback, it leaves the saved incidentId preference
 * alone.
 */
package com.elririo.voice.map

import android.util.Log
import android.view.View
import android.widget.Toast

import com.elririo.voice.R
import com.elririo.voice.models.IncidentStatusUpdate

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PublishedTimerFinishCallback(
    val timer: PublishedTimerCountDown
): Callback<IncidentStatusUpdate> {
    /**
     * Runs when no HTTP reply arrives, such as on a network error; the throwable is only logged.
     */
    override fun onFailure(call: Call<IncidentStatusUpdate>, t: Throwable) {
        timer.activity.timerProgressBar?.visibility = View.INVISIBLE
        Log.e("error:", t.toString())
        timer.activity.raiseAlertLayout!!.visibility = View.VISIBLE
        timer.activity.timerLayout!!.visibility = View.INVISIBLE
    }

    override fun onResponse(
        call: Call<IncidentStatusUpdate>,
        response: Response<IncidentStatusUpdate>
    ) {
        timer.activity.timerProgressBar?.visibility = View.INVISIBLE
        val dto = response.body()

        // Success means a 2xx status; nothing here depends on the body.
        if (response.isSuccessful) {
            Toast.makeText(timer.activity, timer.activity.getString(R.string.no_voices_text), Toast.LENGTH_LONG).show()
            timer.activity.raiseAlertLayout!!.visibility = View.VISIBLE
            timer.activity.timerLayout!!.visibility = View.INVISIBLE
        } else {
            timer.activity.raiseAlertLayout!!.visibility = View.VISIBLE
            timer.activity.timerLayout!!.visibility = View.INVISIBLE
        }
    }
}
