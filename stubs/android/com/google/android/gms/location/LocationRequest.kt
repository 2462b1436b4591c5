// Stand-in for Google Play services fused location (LocationRequest): Robolectric has no Play services.
package com.google.android.gms.location

class LocationRequest {
    @set:JvmName("updatePriority")
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    @set:JvmName("updateInterval")
    var interval = 3600000L
    @set:JvmName("updateFastestInterval")
    var fastestInterval = 600000L

    /**
     * Takes any value; Play services throws IllegalArgumentException for a priority it does not
     * know.
     */
    fun setPriority(priority: Int) = apply { this.priority = priority }
    fun setInterval(millis: Long) = apply { interval = millis }
    fun setFastestInterval(millis: Long) = apply { fastestInterval = millis }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        fun create() = LocationRequest()
    }
}
