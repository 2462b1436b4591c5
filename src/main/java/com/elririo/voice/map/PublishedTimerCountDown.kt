/*
 * Counts down the published-incident window, showing the whole seconds left in the activity's
 * timer text and in the given progress bar. When it ends, it sends a time-out status for the
 * activity's current incident, handles the reply in PublishedTimerFinishCallback, and then sets
 * the activity's incidentId to 0.
 */
package com.elririo.voice.map

import android.os.CountDownTimer
import android.widget.ProgressBar

import com.elririo.voice.R
import com.elririo.voice.models.IncidentStatus

class PublishedTimerCountDown(
    val activity: MapActivity,
    val progressBar: ProgressBar,
    val initialTime: Int,
    millisInFuture: Long,
    countDownInterval: Long
): CountDownTimer(millisInFuture, countDownInterval)  {

    override fun onTick(millisUntilFinished: Long) {
        // Integer division drops the remainder, so 29,400 ms left shows 29 in both the text and
        // the bar.
        val second = millisUntilFinished / 1000
        activity.timerTextField!!.text = "" + second
        progressBar.progress = second.toInt()
    }

    override fun onFinish() {
        val cancelledIncidentReq = IncidentStatus()
        cancelledIncidentReq.incidentId = activity.incidentId!!
        cancelledIncidentReq.status = activity.getString(R.string.time_out_status)


        if (activity.incidentId != 0) {
            val call = activity.apiService?.updateIncidentStatus(cancelledIncidentReq, activity.idToken)
            call?.enqueue(PublishedTimerFinishCallback(this))
        }
        // The time-out went out with the real id; from here on, the activity's incidentId reads 0
        // for any later code.
        activity.incidentId = 0
    }
}
