/*
 * Moves focus between the OTP boxes as their text changes. Only afterTextChanged acts; the other
 * two callbacks are empty.
 */
package com.elririo.voice.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Watches one OTP box: a digit typed moves focus to the next box, emptying the box moves it back
 * to the previous one and gives the box the default background again.
 */
class GenericTextWatcher(
    private val next: EditText,
    private val previous: EditText,
    private val current: EditText,
    private val defaultBackground: Drawable,
    private val context: Context
) : TextWatcher {

    override fun afterTextChanged(editable: Editable) {
        // Length 1 means a digit was just typed, so focus moves on, and length 0 means the box was
        // cleared. Any other length, such as two pasted characters, changes nothing.
        if (editable.length == 1) {
            next.requestFocus()
        } else if (editable.isEmpty()) {
            current.background = defaultBackground
            previous.requestFocus()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
}
