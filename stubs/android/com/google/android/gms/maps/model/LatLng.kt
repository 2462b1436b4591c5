// Stand-in for Google Play services maps (LatLng): Robolectric has no Play services.
package com.google.android.gms.maps.model

/**
 * Kept as given; Play services clamps latitude to -90..90 and wraps longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)
