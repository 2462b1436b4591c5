// Stand-in for Google Play services maps (GoogleMap, UiSettings): nothing is drawn; the map only keeps
// its markers, camera position, style and my-location flag.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {
    /** The markers on the map, in the order they were added; Marker.remove() takes one out. */
    val markers = mutableListOf<Marker>()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    var mapStyleOptions: MapStyleOptions? = null
        private set
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options.position!!, options.title, options.icon)
        markers.add(marker)
        return marker
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom ?: cameraPosition.zoom)
    }

    /**
     * Moves at once; Play services animates, so its camera reaches the target only over time.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /**
     * Always true here; Play services returns false for a style it cannot parse.
     */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        mapStyleOptions = style
        return true
    }
}

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = true
}
