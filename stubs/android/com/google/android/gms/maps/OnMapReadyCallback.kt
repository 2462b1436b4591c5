// Stand-in for Google Play services maps (OnMapReadyCallback): Robolectric has no Play services.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
