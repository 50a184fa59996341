package com.fenrenex.quran.ajamy.utils

import com.activeandroid.Model
import com.fenrenex.quran.ajamy.model.Settings

/**
 * Loads the one Settings row, saving it with defaults on the first load. Every caller gets the
 * same object, so what the player changes is seen by Controls too.
 */
class SettingsService {

    fun load(): Settings {
        if (settings == null) {
            settings = Model.load(Settings::class.java, 1) ?: Settings().apply { save() }
        }
        return settings!!
    }

    companion object {
        private var settings: Settings? = null
    }
}
