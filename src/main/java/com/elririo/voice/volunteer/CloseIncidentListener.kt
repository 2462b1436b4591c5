/*
 * Closes an incident when the user picks a closing reason in a dialog. It fills the IncidentStatus
 * request it was given and hands the reply to CloseIncidentCallback, which reaches the activity
 * through this listener.
 */
package com.elririo.voice.volunteer

import android.content.DialogInterface
import android.util.Log
import android.view.View
import com.elririo.voice.models.IncidentStatus
import com.elririo.voice.models.IncidentStatusUpdate
import retrofit2.Call

class CloseIncidentListener constructor(
    val activity: CommonVoiceActivity,
    private val quesTitle: ArrayList<*>,
    private val closeIncidentReq: IncidentStatus
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.progressBar?.visibility = View.VISIBLE
        // which indexes quesTitle, so the list must hold the dialog's item texts in the same
        // order, as Strings.
        val selectedClosingReason = quesTitle[which] as String
        closeIncidentReq.incidentId = activity.incidentId!!
        closeIncidentReq.status = "Closed"
        // Matches by question text; if several match, the last one wins, and if none match, the
        // reason keeps its earlier value.
        for (x in activity.closingQues) {
            if (selectedClosingReason == x.closingQuestion.question)
                closeIncidentReq.incidentClosingReason = x.closingQuestion.id
        }
        try {
            val call: Call<IncidentStatusUpdate>? = activity.apiService?.updateIncidentStatus(closeIncidentReq, activity.idToken)
            call?.enqueue(CloseIncidentCallback(this))
        }catch (e : Exception){
            Log.d("exception", e.toString());
        }
    }
}
