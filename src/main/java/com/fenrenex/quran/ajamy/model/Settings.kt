/*
 * Persists app settings as one row of the ActiveAndroid "settings" table: first-run and last
 * rating-prompt times, the playback repeat mode and shuffle flag, and whether the rating prompt is
 * turned off.
 */
package com.fenrenex.quran.ajamy.model

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "settings")
class Settings : Model() {
    @Column
    var appFirstRunTime: Long = 0

    @Column
    var ratingLastShown: Long = 0

    @Column
    var playingRepeatMode: Int = 0

    @Column(name = "playingShuffle")
    var isPlayingShuffle: Boolean = false

    @Column(name = "ratingDisabled")
    var isRatingDisabled: Boolean = false

    /**
     * playingRepeatMode is stored as a plain Int, so value gives each mode the number 0 to 2 that
     * the column can hold.
     */
    enum class RepeatMode(val value: Int) {
        REPEAT_NONE(0),
        REPEAT_ONE(1),
        REPEAT_ALL(2)
    }
}
