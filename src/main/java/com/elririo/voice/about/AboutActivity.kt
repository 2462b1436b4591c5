/*
 * Shows the about screen, with a toolbar offering back navigation, a logo loaded through Glide,
 * the installed app's version name and a privacy-policy link that opens NeedHelp with the
 * fromPrivacy extra set.
 */
package com.elririo.voice.about

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.elririo.voice.R
import com.elririo.voice.map.NeedHelp
import com.bumptech.glide.Glide

/**
 * Class to populate about details
 */
class AboutActivity : AppCompatActivity() {
    var version: TextView? = null
    var toolbar: Toolbar? = null
    var toolbarTitle: TextView? = null
    var prefs: SharedPreferences? = null
    var privacyPolicy: TextView? = null
    var alertLogo: ImageView ?= null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about)

        version = findViewById<TextView>(R.id.version)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbarTitle = toolbar?.findViewById(R.id.toolbarTitle)
        toolbarTitle?.text = getString(R.string.about_us)
        alertLogo=findViewById(R.id.aboutUsImg)
        // Glide is given the application context, so this load follows the application's lifecycle
        // rather than this activity's.
        Glide.with(applicationContext).asBitmap().load(R.drawable.alert_logo_about).into(alertLogo as ImageView)
        // Flags 0 read this app's own installed package, so a versionName of 1.2 shows as v1.2.
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val currentVersion = "v${pInfo.versionName}"
        version?.text = currentVersion
        privacyPolicy = findViewById(R.id.privacyPolicy)
        privacyPolicy?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@AboutActivity,NeedHelp::class.java)
                // The boolean fromPrivacy extra tells NeedHelp that it was opened from this link.
                intent.putExtra("fromPrivacy",true)
                startActivity(intent)
            }
        })
    }

    /**
     * The toolbar's up arrow acts like the back button, and returning true marks the navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
