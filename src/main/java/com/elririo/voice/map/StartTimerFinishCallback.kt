/*
 * Handles the reply to the start timer's time-out request. Any outcome hides the timer progress
 * bar and the timer layout and shows the raise-alert layout; a successful reply also shows a
 * toast. The saved incidentId preference is removed only when an HTTP reply arrives, whether
 * success or error.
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

class StartTimerFinishCallback(val timer: StartTimerCountDown): Callback<IncidentStatusUpdate> {
    /**
     * On a network failure the saved incidentId preference is kept, unlike in both reply branches.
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

        if (response.isSuccessful) {
            Toast.makeText(timer.activity, timer.activity.getString(R.string.no_voices_text), Toast.LENGTH_LONG).show()
            timer.activity.raiseAlertLayout!!.visibility = View.VISIBLE
            timer.activity.timerLayout!!.visibility = View.INVISIBLE
            // If prefs is null, the safe calls skip the removal; apply writes the change in the
            // background.
            timer.activity.prefs?.edit()?.remove("incidentId")?.apply()
        } else {
            timer.activity.raiseAlertLayout!!.visibility = View.VISIBLE
            timer.activity.timerLayout!!.visibility = View.INVISIBLE
            timer.activity.prefs?.edit()?.remove("incidentId")?.apply()
        }
    }
}
