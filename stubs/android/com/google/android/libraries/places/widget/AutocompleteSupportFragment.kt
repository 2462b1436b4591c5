// Stand-in for the Places SDK (AutocompleteSupportFragment): no place search server; the user types
// "latitude,longitude" optionally followed by a name (e.g. "12.97,77.59 Bangalore") and presses Enter.
package com.google.android.libraries.places.widget

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener

class AutocompleteSupportFragment : Fragment() {
    private var fields: List<Place.Field> = emptyList()
    private var listener: PlaceSelectionListener? = null

    fun setPlaceFields(fields: List<Place.Field>) = apply { this.fields = fields }

    fun setOnPlaceSelectedListener(listener: PlaceSelectionListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val input = EditText(inflater.context)
        input.isSingleLine = true
        input.imeOptions = EditorInfo.IME_ACTION_SEARCH
        input.setOnEditorActionListener { _, _, event ->
            if (event == null || event.action == KeyEvent.ACTION_DOWN) select(input.text.toString())
            true
        }
        return input
    }

    private fun select(text: String) {
        val match = Regex("""\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)(?:\s+(.*\S))?\s*""").matchEntire(text)
        val lat = match?.groupValues?.get(1)?.toDouble()
        val lng = match?.groupValues?.get(2)?.toDouble()
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
            // Fires only for text the pattern or range check rejects; the SDK calls onError with
            // CANCELED when the user backs out of the search.
            listener?.onError(Status(CommonStatusCodes.ERROR, "Type a place as latitude,longitude and a name"))
            return
        }
        // Place.Field.ID fills nothing here, as Place has no id; the SDK gives the place id when
        // ID is requested.
        val name = match.groupValues[3].ifEmpty { text.trim() }
        listener?.onPlaceSelected(
            Place(
                if (Place.Field.NAME in fields) name else null,
                if (Place.Field.LAT_LNG in fields) LatLng(lat, lng) else null
            )
        )
    }
}
