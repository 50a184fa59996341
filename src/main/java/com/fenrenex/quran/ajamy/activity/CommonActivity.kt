package com.fenrenex.quran.ajamy.activity

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenrenex.quran.ajamy.R
import com.fenrenex.quran.ajamy.utils.SettingsService
import com.fenrenex.quran.ajamy.utils.TrackService

/**
 * Base of the screens. Each layout's Toolbar (R.id.toolbar) becomes the action bar.
 */
open class CommonActivity : AppCompatActivity() {
    val trackService = TrackService(this)
    val settingsService = SettingsService()

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        toolbarActionBar = supportActionBar
    }

    companion object {
        private var toolbarActionBar: ActionBar? = null

        /**
         * Titles the action bar of the screen that set its content last.
         */
        fun setToolbarTitle(title: String) {
            toolbarActionBar?.title = title
        }
    }
}
