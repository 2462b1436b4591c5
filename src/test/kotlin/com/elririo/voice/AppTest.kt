/*
 * Gives every app test the same setup and helpers. Before each test it starts the server once,
 * starts androidx startup once, grants fine location and makes Retrofit answer on the main looper.
 * waitFor idles that looper while polling, launch and the started-intent helpers open and observe
 * screens, and deviceAt and settle feed location fixes and frames. signIn runs the full
 * registration and OTP exchange and writes what the app reads at start. Tests extend this class
 * and usually sign in, launch, then wait.
 */
package com.elririo.voice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.interfaces.RetrofitClient
import com.elririo.voice.models.LoginRequest
import com.elririo.voice.models.SessionManager
import com.elririo.voice.standin.StandInServer
import com.google.gson.Gson
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The host (Robolectric) and the stand-in server, as the app joins them; one server for the whole run. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        // RetrofitClient keeps its first base URL, so every test talks to this one server.
        val server: StandInServer by lazy { StandInServer().start().apply { setSystemProperties() } }
        /**
         * Because providerUp lives in the companion, the content provider is set up once per JVM
         * rather than once per test.
         */
        private var providerUp = false
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun startHost() {
        // Touching server forces the lazy start before any client is built.
        server
        if (!providerUp) {
            // InitializationProvider runs the androidx startup initializers, which
            // ProcessLifecycleOwner needs before processObservers can read it.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.elririo.voice.androidx-startup")
            providerUp = true
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // On a device Retrofit answers on the main thread; it does not take the host's JVM for Android.
        val retrofit = RetrofitClient.getClient(BuildConfig.BASE_URL)!!
        // The client is rebuilt only when it has no callback executor. Posting each callback
        // through a main-looper Handler means replies run only when waitFor or another idle drains
        // that looper.
        if (retrofit.callbackExecutor() == null)
            RetrofitClient.retrofit = retrofit.newBuilder().callbackExecutor { Handler(Looper.getMainLooper()).post(it) }.build()
    }

    /** Runs the main looper until [done] holds: the app's network replies arrive on other threads. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        // The 15-second deadline is wall-clock time. Each round idles the looper, checks, then
        // sleeps 20 ms, so a condition that is met returns within about one round.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * setup takes the activity through create, start and resume. Without an intent, the bare class
     * is opened.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup()

    /**
     * Each call removes and returns the next recorded startActivity intent, or null when none is
     * left.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun waitForStarted(type: Class<*>): Intent {
        var next: Intent? = null
        // Intents for other screens are consumed while waiting, so a test skips past them. next
        // holds the matching intent when waitFor returns.
        waitFor("${type.simpleName} to open") { next = nextStarted(); next?.component?.className == type.name }
        return next!!
    }

    /** How many observers the process lifecycle holds: each live-incident, chat or home screen adds one. */
    val processObservers: Int get() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount

    /** The device reports a location fix, as the location provider would. */
    fun deviceAt(lat: Double, lng: Double) =
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                // The current wall and elapsed times make this fix count as the newest one the
                // location manager holds.
                latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })

    /** The host draws no frames, and a drawer slides in computeScroll: run a second of them. */
    fun settle(drawer: DrawerLayout) =
        repeat(10) { drawer.computeScroll(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** Taps [screen]'s hamburger button twice: the drawer opens, then closes again. */
    fun openAndCloseDrawer(screen: Activity) {
        val drawer = screen.findViewById<DrawerLayout>(R.id.settingDrawerLayout)
        screen.findViewById<android.view.View>(R.id.hamburgerBtn).performClick()
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        screen.findViewById<android.view.View>(R.id.hamburgerBtn).performClick()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    fun waitForToast(): String {
        waitFor("a toast") { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /** Signs [phone] (ten digits) up if new and logs it in, storing what OtpActivity stores. */
    fun signIn(phone: String, name: String = "Test User"): String {
        val api = ApiUtils.apiService
        // Registration runs only for a phone the server does not know yet, so signIn can be
        // repeated for the same number.
        if (server.user(phone) == null)
            api.registrationV2(mapOf("userName" to name, "phoneNumber" to "+91$phone")).execute()
        val login = api.loginPost(mapOf("phoneNumber" to "+91$phone")).execute().body()!!
        val request = LoginRequest()
        request.params.Session = login.Session
        request.params.ChallengeResponses.USERNAME = login.ChallengeParameters.userName
        // The OTP answer is the last code the server issued for this phone.
        request.params.ChallengeResponses.ANSWER = server.lastCode(phone)!!
        request.params.ChallengeResponses.phone_number = "+91$phone"
        request.deviceId = "device-$phone"
        // Each call blocks in execute, so the session and user are ready before anything is
        // stored.
        val session = api.verifyLoginOtp(request).execute().body()!!.session
        val user = api.getUserForSelf(session.idToken).execute().body()!!
        // apply updates the in-memory preferences at once, so a screen launched next reads the
        // logged-in state.
        prefs.edit().putString("deviceId", request.deviceId).putBoolean("isLoggedIn", true)
            .putString("idToken", session.idToken).putString("refreshToken", session.refreshToken)
            .putString("userName", user.userName).putString("phoneNumber", user.phoneNumber)
            .putString("userData", Gson().toJson(user)).apply()
        SessionManager(app).username = login.ChallengeParameters.userName
        // The returned idToken lets a test call the API directly as this user.
        return session.idToken
    }
}
