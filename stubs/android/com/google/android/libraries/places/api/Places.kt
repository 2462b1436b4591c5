// Stand-in for the Places SDK (Places): place search here needs no server and no key.
package com.google.android.libraries.places.api

import android.content.Context

object Places {
    /**
     * Ignores both arguments; the Places SDK sets up its client with them.
     */
    fun initialize(context: Context, apiKey: String) {}
}
