/*
 * Owns one MediaPlayer, kept in the companion so that changeSeekBar can reach it. It plays the
 * track at PlayerActivity.TRACK_POSITION from its file path if it has one, otherwise from its URL.
 * On create it installs two main-looper handlers on PlayerActivity: one reloads the current track,
 * the other plays or pauses. onDestroy clears both handlers, stops the progress updates and
 * releases the player. Every load and every play/pause change calls refresh, which redraws the
 * player screen and rebuilds the notification.
 */
package com.fenrenex.quran.ajamy.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.fenrenex.quran.ajamy.R
import com.fenrenex.quran.ajamy.activity.PlayerActivity
import com.fenrenex.quran.ajamy.controls.Controls
import com.fenrenex.quran.ajamy.notification.PlayingNotification

/**
 * Plays PlayerActivity.TRACK_LIST[TRACK_POSITION], from its file when it has one, else from its
 * URL. It is driven through the handlers it sets on PlayerActivity, and keeps the player screen and
 * the notification up to date.
 */
class PlayingService : Service() {
    private lateinit var notification: PlayingNotification
    private val handler = Handler(Looper.getMainLooper())

    // Sends the player screen [elapsed ms, duration ms, seek bar progress] every second.
    private val progressUpdate = object : Runnable {
        override fun run() {
            // Runs once a second on the main looper; onDestroy removes it before the player is
            // nulled, so the !! here holds while it is scheduled.
            val mediaPlayer = player!!
            if (mediaPlayer.isPlaying) {
                // At 30 s into a 300000 ms track this sends [30000, 300000, 10]. The percentage
                // uses integer division, so it rounds down.
                val array = arrayOf(mediaPlayer.currentPosition, mediaPlayer.duration,
                    mediaPlayer.currentPosition * 100 / mediaPlayer.duration)
                PlayerActivity.PROGRESSBAR_HANDLER?.let { it.sendMessage(it.obtainMessage(0, array)) }
            }
            // Reposts itself even while paused, so updates resume after a pause without any new
            // post.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notification = PlayingNotification(this)
        player = MediaPlayer()
        // Ends the prepareAsync started in playTrack. The isPrepared flag, which is true while
        // preparing, drops and playback starts.
        player!!.setOnPreparedListener {
            PlayerActivity.isPrepared = false
            setPaused(false)
        }
        // At a track's end, Controls chooses what follows from the repeat and shuffle settings:
        // replay, move on or pause, as the tests show.
        player!!.setOnCompletionListener { Controls.instance.nextControl(this) }
        PlayerActivity.TRACK_CHANGE_HANDLER = Handler(Looper.getMainLooper()) {
            playTrack()
            true
        }
        PlayerActivity.PLAY_PAUSE_HANDLER = Handler(Looper.getMainLooper()) { message ->
            setPaused(message.obj != getString(R.string.play))
            true
        }
        // The handlers are installed before the first track loads, so controls sent while it
        // prepares reach this service.
        playTrack()
        handler.post(progressUpdate)
    }

    private fun playTrack() {
        val track = PlayerActivity.TRACK_LIST[PlayerActivity.TRACK_POSITION]
        // Set before preparing so that Controls' play and pause do nothing until the prepared
        // listener clears it.
        PlayerActivity.isPrepared = true
        // reset returns the player to its idle state, the only state in which setDataSource is
        // accepted. Without it, switching tracks would fail.
        player!!.reset()
        player!!.setDataSource(track.path ?: track.url)
        player!!.prepareAsync()
        refresh()
    }

    private fun setPaused(paused: Boolean) {
        if (paused) player!!.pause() else player!!.start()
        // TRACK_PAUSED is updated before refresh so the screen and the notification show the new
        // state.
        PlayerActivity.TRACK_PAUSED = paused
        refresh()
    }

    private fun refresh() {
        PlayerActivity.changeUI()
        notification.createPlayingNotification()
    }

    override fun onDestroy() {
        // Callbacks go first, because progressUpdate dereferences player, which is null after this
        // method.
        handler.removeCallbacks(progressUpdate)
        PlayerActivity.TRACK_CHANGE_HANDLER = null
        PlayerActivity.PLAY_PAUSE_HANDLER = null
        PlayerActivity.isPrepared = false
        player!!.release()
        player = null
        stopForeground(true)
        super.onDestroy()
    }

    companion object {
        const val NOTIFY_PLAY = "com.fenrenex.quran.ajamy.NOTIFY_PLAY"
        const val NOTIFY_PAUSE = "com.fenrenex.quran.ajamy.NOTIFY_PAUSE"
        const val NOTIFY_NEXT = "com.fenrenex.quran.ajamy.NOTIFY_NEXT"
        const val NOTIFY_PREVIOUS = "com.fenrenex.quran.ajamy.NOTIFY_PREVIOUS"
        const val NOTIFY_DELETE = "com.fenrenex.quran.ajamy.NOTIFY_DELETE"

        private var player: MediaPlayer? = null

        /**
         * Seeks to progress, on the seek bar's scale of 0 to 100.
         */
        fun changeSeekBar(progress: Int) {
            // Scales 0–100 to milliseconds, so 50 on a 300000 ms track seeks to 150000. It does
            // nothing while no service has created a player.
            player?.let { it.seekTo(it.duration * progress / 100) }
        }
    }
}
