package com.elririo.voice.interfaces

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import com.elririo.voice.models.SessionManager
import com.elririo.voice.models.VerifyLoginOTPResult

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp calls this after a 401 or 407. Returning null hands the original response back to the
 * caller, and returning a request retries with it.
 */
class TokenAuthenticator : Authenticator {

    var prefs: SharedPreferences? = null
    var session: SessionManager? = null

    override fun authenticate(route: Route?, response: Response): Request? {

        if (response.code == 401) {
            var newToken: String? = null
            // setContext must run before the first 401, otherwise reading authcontext throws
            // UninitializedPropertyAccessException.
            session = SessionManager(authcontext)
            prefs = PreferenceManager.getDefaultSharedPreferences(authcontext)
            val refreshToken = prefs?.getString("refreshToken", "")
            val username = session?.username.toString()
            Log.d("in", "refresh:" + username)
            val refreshApiService = ApiUtils.apiService
            // A missing stored refresh token is sent as an empty string.
            val refeshSession =
                refreshApiService.refreshSession(hashMapOf("cognitoUserName" to username, "refreshToken" to refreshToken.toString()))
            // OkHttp calls authenticate on the thread of the request that got the 401, so the
            // refresh runs here, before the answer below. The new id token is stored under
            // "idToken"; a failed refresh leaves newToken null.
            try {
                val refereshSessionResponse = refeshSession.execute().body()
                newToken = refereshSessionResponse?.session?.idToken
                // Passing a null idToken to putString removes the stored key.
                prefs?.edit()?.putString("idToken", refereshSessionResponse?.session?.idToken)
                    ?.apply()
                Log.d(
                    "new idtoken",
                    "refreshcall - " + (refereshSessionResponse?.session?.idToken != null)
                )
            } catch (e: Exception) {
                Log.e("error:", e.toString())
            }
            // Null stops the retry. Otherwise the request is retried with the raw new token as
            // its Authorization header, the form every call sends.
            return if (newToken.isNullOrBlank()) {
                null
            } else {
                response.request.newBuilder()
                    .header("Authorization", newToken!!).build()
            }
        }
        return null
    }

    companion object {
        lateinit var authcontext: Context
        fun setContext(context: Context) {
            authcontext = context
        }
    }
}
