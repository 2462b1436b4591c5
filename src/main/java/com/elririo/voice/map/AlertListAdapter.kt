/*
 * Shows incident types as cards, each with its display name and an icon chosen from its type
 * string, and opens the map for the tapped one. RecyclerView inflates each row from
 * alert_options_adapter and binds it from alertList by position. A tap serializes that
 * IncidentType to JSON with the shared Gson and hands it to MapActivity as the "selectedAlert"
 * extra.
 */
package com.elririo.voice.map

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elririo.voice.R
import com.elririo.voice.models.IncidentType
import com.google.gson.Gson

class AlertListAdapter(context: Context, val alertList : ArrayList<IncidentType>)

    : RecyclerView.Adapter<AlertListAdapter.ViewHolder>() {

    /**
     * This is the context passed to the constructor, not the parent view's, and it is used only to
     * start MapActivity from click handlers.
     */
    private var mContext: Context? = context
    val gson = Gson()
    val width: Int? = null

    /**
     * Looks up the name, icon and card views once per inflated row, so binding does not search the
     * view tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name = itemView.findViewById<TextView>(R.id.alertNameTv)
        val img = itemView.findViewById<ImageView>(R.id.alertImg)
        var card = itemView.findViewById<CardView>(R.id.alertCardView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.alert_options_adapter,
            parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {

        return alertList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (position == (alertList.size - 1)){

            // The cast requires the RecyclerView to use a GridLayoutManager; with any other layout
            // manager, binding the last item throws ClassCastException.
            val params = (holder.itemView.layoutParams as GridLayoutManager.LayoutParams)
            holder.itemView.layoutParams = params
        }

        val alertName = alertList[position].displayName
        val alertType = alertList[position].type

        holder.name?.text = alertName

        // An unlisted type, such as "fire", falls through to the else branch and gets med_em, the
        // same icon as medical_physical.
        if (alertType == "food_emergency"){

            holder.img.setImageResource(R.drawable.food_req)
        }
        else if (alertType == "medical_psychological"){

            holder.img.setImageResource(R.drawable.emot)
        }
        else if (alertType == "medical_physical"){

            holder.img.setImageResource(R.drawable.med_em)
        }
        else if (alertType == "medical_first_aid"){

            holder.img.setImageResource(R.drawable.firstaid)
        }
        else if (alertType == "medical_pharma"){

            holder.img.setImageResource(R.drawable.med_supply)
        }
        else{

            holder.img.setImageResource(R.drawable.med_em)
        }

        holder.itemView.setOnClickListener {

            // Uses the position captured when this row was bound, not the holder's current
            // position.
            val selectedAlert = alertList[position]

            val selectedIncidentTypeJson = gson.toJson(selectedAlert)

            val intent = Intent(mContext, MapActivity::class.java)
            intent.putExtra("selectedAlert", selectedIncidentTypeJson)
            // Starting an activity from a non-Activity context requires a new task, and mContext
            // is not guaranteed to be an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            mContext?.startActivity(intent)
        }
    }

}
