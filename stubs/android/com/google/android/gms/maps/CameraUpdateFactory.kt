// Stand-in for Google Play services maps (CameraUpdate, CameraUpdateFactory).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

/** Moves the camera to target; a null zoom keeps the zoom the map has. */
class CameraUpdate internal constructor(val target: LatLng, val zoom: Float?)

/**
 * Offers two of Play services' factory methods.
 */
object CameraUpdateFactory {
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
