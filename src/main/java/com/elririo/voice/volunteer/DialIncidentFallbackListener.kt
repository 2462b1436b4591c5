/*
 * Opens the dialer, without placing the call, on the number from ApiUtils followed by the incident
 * id and a trailing '#'.
 */
package com.elririo.voice.volunteer

import android.content.Intent
import android.net.Uri
import android.view.View
import com.elririo.voice.interfaces.ApiUtils

class DialIncidentFallbackListener constructor(
    private val callback : IncidentByIdCallback
): View.OnClickListener {
    override fun onClick(v: View?) {
        // Uri.encode turns '#' into %23 so it stays part of the number; id 42 yields the number,
        // then 42, then %23.
        val callUri: Uri = Uri.parse("tel:" + Uri.encode(ApiUtils.exoTelNumber +callback.incidentId.toString() +"#") )
        val callIntent = Intent(Intent.ACTION_DIAL, callUri)
        callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        callback.activity.startActivity(callIntent)
    }
}
