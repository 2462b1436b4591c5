// Stand-in for Google Play services maps (CameraPosition): where a stand-in GoogleMap's camera is.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)
