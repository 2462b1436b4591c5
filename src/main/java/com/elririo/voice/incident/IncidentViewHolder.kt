package com.elririo.voice.incident

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elririo.voice.R
import com.elririo.voice.models.IncidentDatas

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * ViewHolder class to show single row of incident data
 */
class IncidentViewHolder // call the superclass constructor (RecyclerView.ViewHolder) to set up the view holder

    (inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_incidents, parent, false)) {
    // The row views are looked up once per holder and reused, so bind only updates their text and
    // colour.
    private var incidentId: TextView?
    private var incidentStatus: TextView?
    private var incidentDate: TextView?
    private var incidentBy: TextView?
    // The layout's status colour, for the statuses that have none of their own.
    private val layoutStatusColors: ColorStateList?

    init {
        incidentId = itemView.findViewById(R.id.incidentId)
        incidentStatus = itemView.findViewById(R.id.incidentStatus)
        incidentDate = itemView.findViewById(R.id.incidentDate)
        incidentBy = itemView.findViewById(R.id.incidentBy)
        layoutStatusColors = incidentStatus?.textColors
    }

    fun bind(incidentData: IncidentDatas, mContext: Context) {
        val alertIdText: String = (mContext.getString(R.string.alertId_text) + incidentData.id)
        incidentId?.text = alertIdText


        incidentStatus?.text = incidentData.incidentStatus.status

        // The raw status "Pending Closure Report" is replaced by the pending_feedback string. It
        // keeps the layout's colour in the chain below.
        if (incidentData.incidentStatus.status == "Pending Closure Report") {
            incidentStatus?.text = mContext.getString(R.string.pending_feedback)
        }
        // The pattern letter Z parses numeric offsets like +0000, not a literal "Z", so the suffix
        // is rewritten first. The input must include milliseconds, or parse throws ParseException.
        val dtStart = incidentData.createdAt.replace("Z", "+0000")
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",Locale.getDefault())
        val date = format.parse(dtStart)

        // The date is shown as an abbreviated month, day and year. The device's locale and time
        // zone decide the month name and the calendar day.
        val formatted = SimpleDateFormat("MMM dd, yyyy",Locale.getDefault()).format(date)

        incidentDate?.text = formatted

        incidentBy?.text = incidentData.createdByUser.userName

        // These five statuses set their own text colour; any other, on a recycled row too, gets the
        // layout's colour back.
        if (incidentData.incidentStatus.status == "Time Out") {
            incidentStatus?.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
        } else
            if (incidentData.incidentStatus.status == "Cancelled") {
                incidentStatus?.setTextColor(ContextCompat.getColor(mContext, R.color.red))
            } else
                if (incidentData.incidentStatus.status == "Published") {
                    incidentStatus?.setTextColor(ContextCompat.getColor(mContext,R.color.blue))
                } else
                    if (incidentData.incidentStatus.status == "Active") {
                        incidentStatus?.setTextColor(ContextCompat.getColor(mContext, R.color.green))
                    } else
                        if (incidentData.incidentStatus.status == "Closed") {
                            incidentStatus?.setTextColor(ContextCompat.getColor(mContext, R.color.gray))
                        } else {
                            layoutStatusColors?.let { incidentStatus?.setTextColor(it) }
                        }
    }
}
