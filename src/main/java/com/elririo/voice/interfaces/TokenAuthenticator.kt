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

import retrofit2.Call
import retrofit2.Callback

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
            // enqueue runs on another thread. The callback stores the new id token under
            // "idToken".
            refeshSession.enqueue(object : Callback<VerifyLoginOTPResult> {
                override fun onFailure(call: Call<VerifyLoginOTPResult>, t: Throwable) {}

                override fun onResponse(
                    call: Call<VerifyLoginOTPResult>,
                    response: retrofit2.Response<VerifyLoginOTPResult>
                ) {
                    val refereshSessionResponse = response.body()
                    newToken = refereshSessionResponse?.session?.idToken.toString()
                    // Passing a null idToken to putString removes the stored key.
                    prefs?.edit()?.putString("idToken", refereshSessionResponse?.session?.idToken)
                        ?.apply()
                    Log.d(
                        "new idtoken",
                        "refreshcall - " + (refereshSessionResponse?.session?.idToken != null)
                    )
                }
            })
            // Null stops the retry. Otherwise the raw token becomes the Authorization header with
            // no scheme prefix.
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
