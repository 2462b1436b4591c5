// Stand-in for Google Play services maps (SupportMapFragment): a plain view and a GoogleMap that is
// handed to getMapAsync callbacks on the main looper once the fragment's view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    val googleMap = GoogleMap()
    private val waiting = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        waiting.forEach { post(it) }
        waiting.clear()
    }

    /**
     * No main-thread check; Play services throws IllegalStateException when this is called off the
     * main thread.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) post(callback) else waiting.add(callback)
    }

    private fun post(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(googleMap) }
    }
}
