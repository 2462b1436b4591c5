/*
 * Supplies a ViewPager with one centred TextView per string. The pager asks for the count, has a
 * page built when it comes near and removed when it leaves, and uses the returned view itself as
 * that page's key.
 */
package com.elririo.voice.registration

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

/**
 * The pager of the login, registration and OTP screens: one page of text per content string.
 */
class AppContentAdapter(private val context: Context, private val contents: ArrayList<String>) : PagerAdapter() {

    override fun getCount(): Int = contents.size

    /**
     * The key object is the TextView itself, so identity comparison is all the pager needs to
     * match a page to its view.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val textView = TextView(context)
        textView.text = contents[position]
        textView.gravity = Gravity.CENTER
        container.addView(textView)
        return textView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
