/*
 * Lists attachment ID strings, one row each, inflated from attachment_adapter. The row count
 * equals attachmentList.size, and each row's text is the string at its position.
 */
package com.elririo.voice.map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elririo.voice.R
import com.google.gson.Gson

class AttachmentsAdapter(context: Context, val attachmentList : ArrayList<String>)

    : RecyclerView.Adapter<AttachmentsAdapter.ViewHolder>() {

    private var mContext: Context = context
    val gson = Gson()
    val width: Int? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name = itemView.findViewById<TextView>(R.id.attachmentId)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.attachment_adapter,
            parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {

        return attachmentList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Rows are read by index, so the screen shows them in the same order as attachmentList.
        val attachmentId = attachmentList[position]

        holder.name?.text = attachmentId

        holder.itemView.setOnClickListener {
        }
    }

}
