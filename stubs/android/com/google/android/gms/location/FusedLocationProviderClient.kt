// Stand-in for Google Play services fused location (LocationServices, FusedLocationProviderClient):
// works through the platform LocationManager, which Robolectric's ShadowLocationManager can feed.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, android.location.LocationListener>()

    /** The newest last-known fix of the enabled providers, or null. */
    val lastLocation: Task<Location>
        get() = try {
            Tasks.forResult(locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    /** Every fix any provider reports reaches the passive provider; the platform drops fixes closer
     *  together than request.fastestInterval (by Location.elapsedRealtimeNanos). */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        removeLocationUpdates(callback)
        val listener = object : android.location.LocationListener {
            override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("platform") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        // Unlike Play services, which fetch fixes at the request's interval and priority, this
        // stub only listens on the passive provider and uses fastestInterval as the minimum time,
        // ignoring the rest of the request.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.fastestInterval, 0f, listener, looper)
        listeners[callback] = listener
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
