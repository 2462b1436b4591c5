/*
 * Wraps a list of Language entries that starts empty rather than null.
 */
package com.elririo.voice.models

class LanguageData {
    var language: ArrayList<Language> = ArrayList()
}
