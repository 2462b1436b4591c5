/*
 * Plain holder of a question id and its text, both writable.
 */
package com.elririo.voice.models

class ClosingQuestion {
    var id: Int = 0
    var question: String = ""
}
