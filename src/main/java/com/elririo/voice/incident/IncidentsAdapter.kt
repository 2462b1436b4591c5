/*
 * Binds a fixed list of incidents to rows built by IncidentViewHolder and decides where a tap
 * leads. Each bind reads currentAlertType from the default shared preferences. Tapping an Active
 * incident saves its id as incidentId and opens CommonVoiceActivity, or VolunteerActivity when the
 * alert type is medical_first_aid. Any other status opens IncidentDetailsActivity with the
 * incident's id as an extra.
 */
package com.elririo.voice.incident

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.elririo.voice.models.IncidentDatas
import com.elririo.voice.volunteer.CommonVoiceActivity
import com.elririo.voice.volunteer.VolunteerActivity
import com.google.gson.Gson

/**
 * Adapter class for recycler list view for incident data
 */
class IncidentsAdapter
constructor(context: Context,
    private val incidents: List<IncidentDatas>, private val idToken: String) : RecyclerView.Adapter<IncidentViewHolder>() {
    // Every start uses FLAG_ACTIVITY_NEW_TASK, which Android requires when this context is not an
    // activity, as with the application context IncidentActivity passes in.
    private var mContext: Context? = context
    val gson = Gson()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IncidentViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return IncidentViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: IncidentViewHolder, position: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        val incident = incidents[position]
        // The alert type is read when the row is bound, so the click uses the value current at
        // binding, not at the tap.
        val selectedAlert = prefs?.getString("currentAlertType", "")
        Log.d("selected", selectedAlert)
        holder.bind(incident, mContext!!)
        holder.itemView.setOnClickListener {

            Log.d("Incident", incidents[position].toString())
            if (incidents[position].incidentStatus.status == "Active") {


                // apply updates the in-memory preferences at once and writes to disk later, so the
                // activity started next can already read incidentId.
                prefs?.edit()?.putInt("incidentId", incident.id!!)?.apply()

                // A missing or empty alert type compares unequal as well, so it also leads to
                // CommonVoiceActivity.
                if (selectedAlert != "medical_first_aid") {
                    val intent = Intent(mContext, CommonVoiceActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    mContext?.startActivity(intent)
                } else {
                    val intent = Intent(mContext, VolunteerActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    mContext?.startActivity(intent)
                }

            } else {
                val intent = Intent(mContext, IncidentDetailsActivity::class.java)
                // The details screen gets an empty currentUserId along with the tapped incident's
                // id.
                intent.putExtra("currentUserId", "")
                intent.putExtra("incidentId", incidents[position].id)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                mContext?.startActivity(intent)
            }

        }
    }

    // Gets the number of incidents so it knows how many view holders to create
    override fun getItemCount(): Int {
        // The list is fixed at construction, so this count changes only if a new adapter is set.
        return this.incidents.size
    }
}
