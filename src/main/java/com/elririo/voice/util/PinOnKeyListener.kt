/*
 * Catches the delete key on an OTP box; other keys and key-up events go on to the default
 * handling.
 */
package com.elririo.voice.util

import android.view.KeyEvent
import android.view.View
import android.widget.EditText

/**
 * Delete on an empty OTP box moves focus back to the previous box.
 */
class PinOnKeyListener(private val current: EditText, private val previous: EditText) : View.OnKeyListener {

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the key, so nothing else handles it. A box that still has text
        // returns false and deletes as usual.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL && current.text.isEmpty()) {
            previous.requestFocus()
            return true
        }
        return false
    }
}
