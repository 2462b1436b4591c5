/*
 * Opens the dialer on the ApiUtils number plus the incident id and '#', building the same intent
 * as DialIncidentFallbackListener.
 */
package com.elririo.voice.volunteer

import android.content.Intent
import android.net.Uri
import android.view.View
import com.elririo.voice.interfaces.ApiUtils

class DialIncidentListener constructor(
    private val callback : IncidentByIdCallback
): View.OnClickListener {
    override fun onClick(v: View?) {
        // Encoding keeps '#' as %23 inside the tel URI rather than letting it start a fragment.
        val callUri: Uri = Uri.parse("tel:" + Uri.encode(ApiUtils.exoTelNumber +callback.incidentId.toString() +"#") )
        val callIntent = Intent(Intent.ACTION_DIAL, callUri)
        callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        callback.activity.startActivity(callIntent)
    }
}
