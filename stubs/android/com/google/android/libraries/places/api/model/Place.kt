// Stand-in for the Places SDK (Place): a name and a position, filled as the requested fields say.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val name: String?, val latLng: LatLng?) {
    enum class Field { ID, NAME, LAT_LNG }
}
