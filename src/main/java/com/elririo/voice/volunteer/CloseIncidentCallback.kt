/*
 * Handles the server's reply to a request that closes an incident. CloseIncidentListener sends
 * that request with this object as its callback. On a successful reply with an empty error
 * message, it tells the other chat participants over the activity's web socket and drops the
 * stored incident id. Otherwise it shows an error toast. Every path hides the progress bar that
 * the listener showed before sending.
 */
package com.elririo.voice.volunteer

import android.util.Log
import android.view.View
import android.widget.Toast
import com.elririo.voice.R
import com.elririo.voice.models.Data
import com.elririo.voice.models.IncidentCreateChatRequest
import com.elririo.voice.models.IncidentStatusUpdate
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.UUID

class CloseIncidentCallback constructor(
    private val listener: CloseIncidentListener
) : Callback<IncidentStatusUpdate> {

    /**
     * Called on a network or conversion failure, where there is no reply body, so only the general
     * failure message can be shown.
     */
    override fun onFailure(call: Call<IncidentStatusUpdate>, t: Throwable) {
        listener.activity.progressBar?.visibility = View.INVISIBLE
        Log.e("error:", t.toString())
        Toast.makeText(listener.activity, listener.activity.getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
    }

    override fun onResponse(call: Call<IncidentStatusUpdate>, response: Response<IncidentStatusUpdate>) {
        val responseObj = response.body()
        if (response.isSuccessful) {
            // Success needs errorMessage to be exactly empty; a null body also lands in the else
            // branch and toasts its errorMessage.
            if (responseObj?.errorMessage == "") {
                listener.activity.progressBar?.visibility = View.INVISIBLE
                val sendCloseIncident = IncidentCreateChatRequest()
                sendCloseIncident.action = "sendmessage"
                val data = Data()
                data.eventType = "INCIDENT_CLOSE"
                data.incidentId = listener.activity.incidentId.toString()
                data.senderId = listener.activity.userObj?.id.toString()
                data.messageId = UUID.randomUUID().toString()
                // For incident 42, the text ends with "has closed the Incident #42".
                data.message = listener.activity.userObj?.userName + " has closed the Incident #" + listener.activity.incidentId.toString()
                data.user = listener.activity.userObj!!
                sendCloseIncident.data = data
                // Serialized with the activity's Gson; if the socket is null nothing is sent, yet
                // the stored id below is still removed.
                val newMessage = listener.activity.gson.toJson(sendCloseIncident)
                listener.activity.webSocket?.send(newMessage)
                listener.activity.prefs?.edit()?.remove("incidentId")?.apply()
            } else {
                listener.activity.progressBar?.visibility = View.INVISIBLE
                Toast.makeText(listener.activity, responseObj?.errorMessage, Toast.LENGTH_SHORT).show()
            }
        } else {
            listener.activity.progressBar?.visibility = View.INVISIBLE
            // Expects an error body that is JSON with a "message" key; any other body (a gateway's
            // error page, say) shows the general failure message.
            var message = listener.activity.getString(R.string.on_failure_message)
            try {
                // Any failure here is caught and the default message is kept, including a missing
                // error body, a body that is not JSON, or a missing key.
                val errorBody = response.errorBody()!!.string()
                val jObjError = JSONObject(errorBody)
                message = jObjError.getString("message")
            } catch (e: Exception) {
                Log.d("exception", e.toString())
            }
            Toast.makeText(listener.activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
