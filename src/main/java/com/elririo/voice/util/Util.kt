/*
 * Shared helpers for the screens: a connectivity check, hiding the soft keyboard, and showing a
 * server error reply as a toast.
 */
package com.elririo.voice.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import okhttp3.ResponseBody
import org.json.JSONObject

object Util {

    /**
     * True when the platform reports an active network that is connected.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When no network is present, activeNetworkInfo is null and the safe call gives false.
        return cm.activeNetworkInfo?.isConnected == true
    }

    fun hideKeyboard(activity: Activity, context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Without a focused view the decor view's token is used, so the keyboard is still hidden
        // for the window.
        val view = activity.currentFocus ?: activity.window.decorView
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Shows the "message" of an error reply's JSON body; a body that cannot be read is only logged.
     */
    fun toastErrorMessage(context: Context, errorBody: ResponseBody?) {
        try {
            // A null body, a body that is not JSON, and JSON without a "message" key all end in
            // the catch below.
            val jsonObject = JSONObject(errorBody!!.string())
            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.d("exception", e.toString())
        }
    }
}
