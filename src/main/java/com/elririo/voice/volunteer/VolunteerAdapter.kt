/*
 * Shows one row per User in the given list: each row gets a VoiceViewHolder, which is handed its
 * User plus the same context, creator, master user, activity flag and incident id.
 */
package com.elririo.voice.volunteer

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.elririo.voice.models.User

import java.util.ArrayList

/**
 * The list is read by reference on every count and bind, so callers that change it must notify the
 * adapter.
 */
class VolunteerAdapter(context : Context, private val voices : ArrayList<User>
                       ,private val createdUser:User,private val masterUser:User,private val fromVolunteerActivity : Boolean, incidentId : String) : RecyclerView.Adapter<VoiceViewHolder>() {

    private var mContext:Context =context
    private var createdByUser:User = createdUser
    private var masUser:User = masterUser
    private var fromVolunteer : Boolean = fromVolunteerActivity
    private var incidentId: String = incidentId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return VoiceViewHolder(inflater, parent)
    }

    override fun getItemCount(): Int {
        return voices.size
    }

    /**
     * Position comes from getItemCount, so it always indexes within voices.
     */
    override fun onBindViewHolder(holder: VoiceViewHolder, position: Int) {
        val user:User = voices[position]
        holder.bind(user,mContext,createdByUser,masUser,fromVolunteer, incidentId)
    }
}
