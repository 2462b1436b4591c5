/*
 * Counts down the start window the same way as the published timer, writing whole seconds to the
 * activity's timer text and the progress bar. When it ends, it sends a time-out status for the
 * current incident and handles the reply in StartTimerFinishCallback, but leaves the activity's
 * incidentId unchanged.
 */
package com.elririo.voice.map

import android.os.CountDownTimer
import android.widget.ProgressBar

import com.elririo.voice.R
import com.elririo.voice.models.IncidentStatus

class StartTimerCountDown(
    val activity: MapActivity,
    val progressBar: ProgressBar,
    val initialTime: Int,
    millisInFuture: Long,
    countDownInterval: Long
): CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        val second = millisUntilFinished / 1000
        activity.timerTextField!!.text = "" + second
        progressBar.progress = second.toInt()
    }

    override fun onFinish() {
        val cancelledIncidentReq = IncidentStatus()
        cancelledIncidentReq.incidentId = activity.incidentId!!
        cancelledIncidentReq.status = activity.getString(R.string.time_out_status)


        // With an id of 0 no request is sent, so no callback runs and the layouts stay as they
        // are.
        if (activity.incidentId != 0) {
            val call = activity.apiService?.updateIncidentStatus(cancelledIncidentReq, activity.idToken)
            call?.enqueue(StartTimerFinishCallback(this))
        }
    }
}
