/*
 * Turns the user's choice of cancellation reason in a dialog into a request. The reason is picked
 * by position from activity.cancellationQues, and it goes with the current incident id into the
 * given IncidentStatus with the status Cancelled. That object is sent through the API service, and
 * StopTimerUpdateCallback handles the reply.
 */
package com.elririo.voice.map

import android.content.DialogInterface

import com.elririo.voice.models.ConfigurationCancellingReason
import com.elririo.voice.models.IncidentCancellingReason
import com.elririo.voice.models.IncidentStatus

class StopTimerClickListener(
    val activity: MapActivity,
    val cancelledIncidentReq: IncidentStatus
): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which is the tapped item's position, so choosing the third reason gives 2.
        val question: ConfigurationCancellingReason = activity.cancellationQues.get(which)
        cancelledIncidentReq.incidentId = activity.incidentId!!
        cancelledIncidentReq.status = "Cancelled"
        val incidentCancellingReason = IncidentCancellingReason()
        incidentCancellingReason.incidentId = activity.incidentId!!
        incidentCancellingReason.configurationCancellingReasonId =
            question.cancellingQuestionId
        cancelledIncidentReq.incidentCancellingReason = incidentCancellingReason

        val call = activity.apiService?.updateIncidentStatus(cancelledIncidentReq, activity.idToken)
        call?.enqueue(StopTimerUpdateCallback(this))
    }
}
