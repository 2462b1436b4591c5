// Stand-in for Google Play services maps (MapStyleOptions): holds the style JSON read from a raw resource.
package com.google.android.gms.maps.model

import android.content.Context

class MapStyleOptions(val json: String) {
    companion object {
        fun loadRawResourceStyle(context: Context, resourceId: Int) =
            MapStyleOptions(context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() })
    }
}
