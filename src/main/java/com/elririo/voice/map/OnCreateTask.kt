/*
 * Hands MapActivity's createAlertActivity to the main thread each time it runs. Called from a
 * background thread, runOnUiThread posts it there, so run returns without waiting for it.
 */
package com.elririo.voice.map

/**
 * The periodic task onCreate schedules: it runs the screen setup on the UI thread, because the
 * scheduler calls it on its own background thread.
 */
class OnCreateTask(val activity: MapActivity): Runnable {
    override fun run() {
        activity.runOnUiThread { activity.createAlertActivity() }
    }
}
