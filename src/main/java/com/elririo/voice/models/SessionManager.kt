/*
 * Persists the username in the app's default SharedPreferences, read and written through one
 * property.
 */
package com.elririo.voice.models

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class SessionManager(context: Context) {

    var prefs: SharedPreferences? = null

    init {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
    }

    var username: String?
        set(username) {
            // commit() writes synchronously before the setter returns; putting null removes the
            // key, so the getter then yields an empty string.
            prefs?.edit()?.putString("username", username)?.commit()
        }

        get() = prefs?.getString("username", "")
}
