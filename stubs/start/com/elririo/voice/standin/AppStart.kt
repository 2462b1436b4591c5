// The app's start here: the stand-in server (StandInServer) and the launcher activity, MapActivity, in
// Robolectric (the host, standing in for a device), pointed at it. Prints the screen it opened.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.elririo.voice.standin

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.elririo.voice.map.MapActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val server = StandInServer().start()
        server.setSystemProperties()
        println("[start] stand-in server at ${server.baseUrl}")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.elririo.voice.androidx-startup")
        var screen: Activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (next != null) {
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            screen = Robolectric.buildActivity(type, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("[start] opened ${screen.javaClass.simpleName}:")
        texts(screen.window.decorView).forEach { println("[start]   $it") }
        server.shutdown()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
