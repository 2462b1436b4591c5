package com.elririo.voice.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows no layout. The caller gets "remove_image" set to true, and this screen closes during
 * onCreate.
 */
class DeleteProfileImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Remove"
        //set the result to RESULT_OK to request removal of the image
        val intent = Intent()
        intent.putExtra("remove_image", true)
        setResult(Activity.RESULT_OK, intent)
        finish()

    }
}
