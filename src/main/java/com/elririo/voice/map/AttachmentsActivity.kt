/*
 * Sets up the attachments screen. It loads default shared preferences and the shared API service,
 * then reads the stored ID token. It finds the list, the empty-state label and the progress bar,
 * and shows the progress bar as soon as the layout is set. It also installs the toolbar with an up
 * arrow and the attachments title.
 */
package com.elririo.voice.map

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.elririo.voice.R
import com.elririo.voice.interfaces.AlertVoiceApiService
import com.elririo.voice.interfaces.ApiUtils

class AttachmentsActivity : AppCompatActivity() {

    val attachmentList = arrayListOf<String>()
    var prefs : SharedPreferences? = null
    var apiService : AlertVoiceApiService?=null
    var idToken = ""
    var noAttachments : TextView? = null
    var progressBar : ProgressBar? = null
    var toolbarTitle : TextView? = null
    var toolbar: Toolbar? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachments)
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        apiService = ApiUtils.apiService
        // When no token is stored, getString returns the "" default, so the !! fails only on a
        // null return.
        idToken = prefs?.getString("idToken","")!!
        val attachmentsRecyclerview = findViewById<RecyclerView>(R.id.attachementsRecyclerview)
        noAttachments = findViewById(R.id.noAttachments)

        progressBar = findViewById(R.id.progressBar)
        progressBar?.visibility = View.VISIBLE


        toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar must become the support action bar first; otherwise supportActionBar is null
        // below and the safe calls do nothing.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbarTitle = toolbar?.findViewById<TextView>(R.id.toolbarTitle)
        toolbarTitle?.text = getString(R.string.attachments)

    }

    /**
     * Handles the toolbar's up arrow through the normal back handling, which leaves this screen,
     * and returns true to mark the event as consumed.
     */
    override fun onSupportNavigateUp(): Boolean {

        onBackPressed()
        return true
    }
}
