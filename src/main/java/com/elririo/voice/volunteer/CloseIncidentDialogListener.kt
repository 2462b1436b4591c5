/*
 * Handles a pick in the closing-reason list. The click fills the shared IncidentStatus and sends
 * it, and this same object receives Retrofit's reply. Only a success goes further: it builds an
 * INCIDENT_CLOSE frame, sends it as JSON through the activity's gson and webSocket, and clears the
 * stored incident. The progress bar is shown on click and hidden again in both callbacks.
 */
package com.elririo.voice.volunteer

import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.Toast
import com.elririo.voice.R
import com.elririo.voice.models.Data
import com.elririo.voice.models.IncidentCreateChatRequest
import com.elririo.voice.models.IncidentStatus
import com.elririo.voice.models.IncidentStatusUpdate
import com.elririo.voice.util.Util
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.UUID

/**
 * Closes the incident with the reason picked in VolunteerActivity's dialog, then tells the other
 * side over the socket.
 */
class CloseIncidentDialogListener constructor(
    val activity: VolunteerActivity,
    private val reasons: MutableList<String>,
    private val request: IncidentStatus
) : DialogInterface.OnClickListener, Callback<IncidentStatusUpdate> {

    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.progressBar?.visibility = View.VISIBLE
        // which is the tapped row's index into reasons, which lists closingQues in order.
        val selectedClosingReason = reasons[which]
        request.incidentId = activity.incidentId!!
        request.status = "Closed"
        // The reason's id is found by matching the question text. If two questions share the text,
        // the last match wins. With no match, incidentClosingReason keeps whatever value it had.
        for (x in activity.closingQues) {
            if (selectedClosingReason == x.closingQuestion.question)
                request.incidentClosingReason = x.closingQuestion.id
        }
        // The request is sent only after the id, status and reason are set. If the activity has no
        // apiService nothing is sent and the bar stays visible.
        val call: Call<IncidentStatusUpdate>? = activity.apiService?.updateIncidentStatus(request, activity.idToken)
        call?.enqueue(this)
    }

    override fun onFailure(call: Call<IncidentStatusUpdate>, t: Throwable) {
        activity.progressBar?.visibility = View.INVISIBLE
        Log.e("error:", t.toString())
        Toast.makeText(activity, activity.getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
    }

    /**
     * errorMessage == "" is the success signal: INCIDENT_CLOSE goes out on the activity's socket
     * and the stored incidentId is removed.
     */
    override fun onResponse(call: Call<IncidentStatusUpdate>, response: Response<IncidentStatusUpdate>) {
        activity.progressBar?.visibility = View.INVISIBLE
        val responseObj = response.body()
        if (response.isSuccessful) {
            if (responseObj?.errorMessage == "") {
                val sendCloseIncident = IncidentCreateChatRequest()
                sendCloseIncident.action = "sendmessage"
                val data = Data()
                data.eventType = "INCIDENT_CLOSE"
                data.incidentId = activity.incidentId.toString()
                data.senderId = activity.userObj?.id.toString()
                // A fresh random UUID gives each close frame its own messageId.
                data.messageId = UUID.randomUUID().toString()
                // With userName "Ravi Voice" and incident 12 the text reads "Ravi Voice has closed
                // the Incident #12".
                data.message = activity.userObj?.userName + " has closed the Incident #" + activity.incidentId.toString()
                data.user = activity.userObj!!
                sendCloseIncident.data = data
                activity.webSocket?.send(activity.gson.toJson(sendCloseIncident))
                // Only the stored preference is removed; activity.incidentId itself keeps its
                // value.
                activity.prefs?.edit()?.remove("incidentId")?.apply()
            } else {
                Toast.makeText(activity, responseObj?.errorMessage, Toast.LENGTH_SHORT).show()
            }
        } else {
            Util.toastErrorMessage(activity, response.errorBody())
        }
    }
}
