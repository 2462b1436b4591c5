// Stand-in for Google Play services maps (Marker, MarkerOptions): markers are kept, not drawn.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

/**
 * Position, title and icon are fixed; Play services markers can change them after adding.
 */
class Marker internal constructor(
    private val map: GoogleMap,
    val position: LatLng,
    val title: String?,
    val icon: BitmapDescriptor?
) {
    fun remove() {
        map.markers.remove(this)
    }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}
