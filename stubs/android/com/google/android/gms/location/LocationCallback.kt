// Stand-in for Google Play services fused location (LocationCallback, LocationResult, LocationListener).
package com.google.android.gms.location

import android.location.Location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

/**
 * Keeps only the list; Play services' LocationResult also offers getLastLocation.
 */
class LocationResult(val locations: List<Location>)

interface LocationListener {
    fun onLocationChanged(location: Location)
}
