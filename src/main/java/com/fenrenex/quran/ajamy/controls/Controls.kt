/*
 * Turns play, pause, next and previous requests into messages on handlers held in PlayerActivity's
 * static fields, which also share the track list and position. Play and pause post a string to the
 * play/pause handler. Next and previous first move TRACK_POSITION by the repeat and shuffle
 * settings, then post to the track-change handler. The instance getter loads the settings that
 * playNextSong dereferences, so it must run before any move.
 */
package com.fenrenex.quran.ajamy.controls

import android.content.Context
import com.fenrenex.quran.ajamy.R
import com.fenrenex.quran.ajamy.activity.PlayerActivity
import com.fenrenex.quran.ajamy.model.Settings
import com.fenrenex.quran.ajamy.service.PlayingService
import com.fenrenex.quran.ajamy.utils.SettingsService
import com.fenrenex.quran.ajamy.utils.UtilFunctions
import java.util.Random

class Controls {
    fun playControl(context: Context) {
        // Both play and pause do nothing while PlayerActivity.isPrepared is true.
        if (PlayerActivity.isPrepared) {
            return
        }
        sendMessage(context.resources.getString(R.string.play))
    }

    fun pauseControl(context: Context) {
        if (PlayerActivity.isPrepared) {
            return
        }
        sendMessage(context.resources.getString(R.string.pause))
    }

    fun nextControl(context: Context) {
        playNextSong(context, false, false)
    }

    fun previousControl(context: Context) {
        playNextSong(context, true, false)
    }

    fun nextControl(context: Context, forceMove: Boolean) {
        playNextSong(context, false, forceMove)
    }

    fun previousControl(context: Context, forceMove: Boolean) {
        playNextSong(context, true, forceMove)
    }

    /*
     * if isBackward is true then the player will play previous song
     */
    private fun playNextSong(context: Context, isBackward: Boolean, forceChange: Boolean) {
        // The position never moves unless the playing service is running.
        if (!UtilFunctions.isServiceRunning(PlayingService::class.java.name, context)) {
            return
        }

        //handle player
        if (mSettings!!.playingRepeatMode != Settings.RepeatMode.REPEAT_ONE.value || forceChange) {
            if (!mSettings!!.isPlayingShuffle) {
                //prevent play previous of first track or next of the last track when the repeat none mode end
                if (!isBackward && mSettings!!.playingRepeatMode == Settings.RepeatMode.REPEAT_NONE.value && PlayerActivity.TRACK_POSITION == PlayerActivity.TRACK_LIST.size - 1
                ) {
                    pauseControl(context)
                    return
                }
                if (isBackward && mSettings!!.playingRepeatMode == Settings.RepeatMode.REPEAT_NONE.value && PlayerActivity.TRACK_POSITION == 0
                ) {
                    pauseControl(context)
                    return
                }
                // Going back adds size minus one instead of subtracting one, so the modulo never
                // sees a negative value. With five tracks, position 0 becomes (0 + 4) % 5 = 4, and
                // position 3 becomes 2. TRACK_LIST must not be empty, because a size of zero makes
                // this modulo, and nextInt below, throw.
                val step = if (isBackward) PlayerActivity.TRACK_LIST.size - 1 else 1
                PlayerActivity.TRACK_POSITION = (PlayerActivity.TRACK_POSITION + step) % PlayerActivity.TRACK_LIST.size
            } else {
                // Shuffle can pick the current position again, and it ignores isBackward.
                PlayerActivity.TRACK_POSITION = Random().nextInt(PlayerActivity.TRACK_LIST.size)
            }
        }
        //notify track changed
        PlayerActivity.TRACK_CHANGE_HANDLER!!.sendMessage(PlayerActivity.TRACK_CHANGE_HANDLER!!.obtainMessage())
        PlayerActivity.TRACK_PAUSED = false
    }


    private fun sendMessage(data: String) {
        try {
            // The string goes in the message's obj, with what set to 0. Any exception, including a
            // null handler, is swallowed, so the request is silently dropped.
            PlayerActivity.PLAY_PAUSE_HANDLER!!.sendMessage(
                PlayerActivity.PLAY_PAUSE_HANDLER!!.obtainMessage(
                    0,
                    data
                )
            )
        } catch (e: Exception) {
            //ignore it
        }
    }


    companion object {
        private var mControls: Controls? = null
        private var settingService = SettingsService()
        private var mSettings: Settings? = null


        /**
         * Settings load only on first access. SettingsService hands every caller the same object,
         * so later changes made by the player are seen here.
         */
        val instance: Controls
            get() {
                if (mControls == null) {
                    mControls = Controls()
                }
                if (mSettings == null) {
                    mSettings = settingService.load()
                }
                return mControls!!
            }
    }
}
