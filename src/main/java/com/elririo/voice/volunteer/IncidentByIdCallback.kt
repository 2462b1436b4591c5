/*
 * Handles the reply to an incident lookup and uses it to set VolunteerActivity's state and views:
 * stored coordinates, the master and creator flags, the closing questions, the voices row and the
 * call button. A failure is only logged. A reply that is unsuccessful or has no body changes
 * nothing.
 */
package com.elririo.voice.volunteer

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elririo.voice.R
import com.elririo.voice.models.IncidentDatas
import com.elririo.voice.models.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fills VolunteerActivity from the incident: its place, the voices list, the roles, the closing
 * questions and the bridge-call view.
 */
class IncidentByIdCallback constructor(
    val activity: VolunteerActivity,
    private val currentUserId: Int,
    val incidentId: Int
) : Callback<IncidentDatas> {

    override fun onFailure(call: Call<IncidentDatas>, t: Throwable) {
        Log.e("error:", t.toString())
    }

    override fun onResponse(call: Call<IncidentDatas>, response: Response<IncidentDatas>) {
        val incident = response.body()
        if (response.isSuccessful && incident != null) {
            // The location callback puts the incident marker at these coordinates.
            activity.prefs?.edit()?.putString("incidentLat", incident.location.latitude)?.apply()
            activity.prefs?.edit()?.putString("incidentLong", incident.location.longitude)?.apply()

            // The creator comes first, the master right after it, then the other notified voices.
            val voices = ArrayList<User>()
            voices.add(incident.createdByUser)
            for (voice in incident.notifiedVoices) {
                if (voice.isMaster) {
                    activity.masterUser = voice.notifiedUser
                    if (voice.notifiedUser.id == currentUserId) activity.isMaster = true
                    // Inserting at index 1 puts the master right after the creator even when it
                    // comes late. With creator C and voices A, M (master), B the list becomes C,
                    // M, A, B. With two masters, the later one ends at index 1 and is the one kept
                    // as masterUser.
                    voices.add(1, voice.notifiedUser)
                } else {
                    voices.add(voice.notifiedUser)
                }
            }
            // This code only ever sets isMaster to true and never resets it, while isCreator is
            // assigned on every reply.
            activity.isCreator = incident.createdByUser.id == currentUserId
            activity.closingQues = incident.incidentType.incidentType.closingQuestion

            val recyclerView: RecyclerView = activity.findViewById(R.id.voices_recycler_view)
            // The voices row scrolls horizontally, in list order.
            recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            // With no master yet the creator stands in, as in the incident details.
            recyclerView.adapter = VolunteerAdapter(
                activity,
                voices,
                incident.createdByUser,
                activity.masterUser ?: incident.createdByUser,
                true,
                incidentId.toString()
            )

            // The master and the creator call each other through the bridge number.
            val callVoiceBtn: View? = activity.findViewById(R.id.callVoiceBtn)
            // Master takes priority: a user who is both master and creator gets
            // DialIncidentListener. A user who is neither gets no click listener here.
            if (activity.isMaster) {
                callVoiceBtn?.setOnClickListener(DialIncidentListener(this))
            } else if (activity.isCreator) {
                callVoiceBtn?.setOnClickListener(DialIncidentFallbackListener(this))
            }
        }
    }
}
