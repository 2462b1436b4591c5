// Stand-in for Google Play services maps (BitmapDescriptor, BitmapDescriptorFactory): only the
// resource id of a marker icon is kept.
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor(val resourceId: Int)

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}
