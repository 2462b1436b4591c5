// Stand-in for Google Play services location settings (SettingsClient, LocationSettingsRequest,
// LocationSettingsResponse, LocationSettingsStatusCodes): reads the platform LocationManager's providers.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()
        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }
        /** No dialog of its own here: the setting is taken and ignored. */
        fun setAlwaysShow(show: Boolean) = this
        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsResponse internal constructor()

object LocationSettingsStatusCodes {
    const val RESOLUTION_REQUIRED = 6
    const val SETTINGS_CHANGE_UNAVAILABLE = 8502
}

class SettingsClient internal constructor(private val context: Context) {
    /** Met when GPS is on, or, if no request asks for high accuracy, when the network provider is on;
     *  otherwise fails with a ResolvableApiException (RESOLUTION_REQUIRED) that opens the location settings. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val needsGps = request.locationRequests.any { it.priority == LocationRequest.PRIORITY_HIGH_ACCURACY }
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            (!needsGps && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            return Tasks.forResult(LocationSettingsResponse())
        }
        // The resolution only opens the system location settings screen, where Play services shows
        // its own dialog that turns location on in place.
        val resolution = PendingIntent.getActivity(
            context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE
        )
        // Always RESOLUTION_REQUIRED here; Play services fails with SETTINGS_CHANGE_UNAVAILABLE
        // when no dialog can fix the settings.
        return Tasks.forException(
            ResolvableApiException(Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location settings are not satisfied.", resolution))
        )
    }
}
