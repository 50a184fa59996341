/*
 * Player screen that shows the current track from a shared static track list and drives playback
 * through a service, message handlers and a shared Controls object. onCreate reads the track
 * position from the intent, loads the tracks and settings, and then initViews binds the views,
 * wires the buttons and seek bar, and either starts the service or posts a track-change message.
 * UI state lives in the companion object so that static helpers and handlers can refresh the
 * screen without an activity reference. The views and settings must be assigned before changeUI,
 * updateUI or changeButton run, or the lateinit access throws.
 */
package com.fenrenex.quran.ajamy.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.fenrenex.quran.ajamy.R
import com.fenrenex.quran.ajamy.controls.Controls
import com.fenrenex.quran.ajamy.model.Settings
import com.fenrenex.quran.ajamy.model.Settings.RepeatMode
import com.fenrenex.quran.ajamy.model.Track
import com.fenrenex.quran.ajamy.service.PlayingService
import com.fenrenex.quran.ajamy.utils.UtilFunctions

/**
 * Acts as its own click listener, so every button is routed through the single onClick dispatcher.
 */
class PlayerActivity : CommonActivity(), View.OnClickListener {


    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // The trailing space lets updateUI join this prefix directly to a track title.
        soratStr = getString(R.string.sorat) + " "
        // A missing extra falls back to 0, the first track. The position indexes TRACK_LIST, so a
        // value past the end of the loaded list throws.
        TRACK_POSITION = intent.getIntExtra("trackPos", 0)
        TRACK_LIST = trackService.getTracks()
        settings = settingsService.load()
        initViews()
    }

    private fun initViews() {

        // The views are stored in companion fields, so they always point at the most recently
        // created activity's views.
        durationTextView = findViewById(R.id.duration_text_view)
        playButton = findViewById(R.id.play_button)
        pauseButton = findViewById(R.id.pause_button)
        repeatButton = findViewById(R.id.repeat_button)
        shuffleButton = findViewById(R.id.shuffle_button)
        titleTextView = findViewById(R.id.track_title_text_view)
        bufferDurationTextView = findViewById(R.id.buffer_duration_text_view)
        progressBar = findViewById(R.id.progress_bar)
        findViewById<View>(R.id.play_button).setOnClickListener(this)
        findViewById<View>(R.id.pause_button).setOnClickListener(this)
        findViewById<View>(R.id.repeat_button).setOnClickListener(this)
        findViewById<View>(R.id.shuffle_button).setOnClickListener(this)
        findViewById<View>(R.id.next_button).setOnClickListener(this)
        findViewById<View>(R.id.previous_button).setOnClickListener(this)
        setToolbarTitle(getString(R.string.sorat) + " " + TRACK_LIST[TRACK_POSITION].title)
        progressBar.setPadding(0, 0, 0, 0)
        progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeking happens only when the thumb is released, so a drag sends one position.
                // onProgressChanged ignores the progress that CustomHandler sets from code.
                PlayingService.changeSeekBar(progressBar.progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
        })
        val element = TRACK_LIST[TRACK_POSITION]
        // Offline, a track can still play from a local path. Without one, a long toast shows, the
        // service stops, and the duration and buttons are never set up.
        if (!UtilFunctions.checkInternetConnection(this)) {
            if (element.path.isNullOrEmpty()) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.network_connection_error),
                    Toast.LENGTH_LONG
                ).show()
                try {
                    stopService(Intent(this, PlayingService::class.java))
                } catch (e: Exception) {
                    stopService(Intent(this, PlayingService::class.java))
                }
                return
            }
        }
        val duration = element.duration
        // The !! throws if the track has no duration.
        findViewById<TextView>(R.id.duration_text_view).text =
            UtilFunctions.getDuration(duration!!)
        // With no service running, starting it clears TRACK_PAUSED. Otherwise an empty message
        // goes to TRACK_CHANGE_HANDLER, which must be non-null by then or the !! throws.
        if (!UtilFunctions.isServiceRunning(PlayingService::class.java.name, applicationContext)) {
            startService(Intent(applicationContext, PlayingService::class.java))
            TRACK_PAUSED = false
        } else
            TRACK_CHANGE_HANDLER!!.sendMessage(TRACK_CHANGE_HANDLER!!.obtainMessage())
        updateUI()
        changeButton()
    }

    /**
     * Compares the clicked view by identity with each button, looked up again by id. Only the
     * first matching branch runs.
     */
    override fun onClick(view: View?) {
        var drawable = 0
        var mode: Settings.RepeatMode? = null
        if (view === findViewById<View>(R.id.play_button)) {
            // Play starts the service if none is running. If paused, it sends the pause string
            // through PLAY_PAUSE_HANDLER; otherwise it posts a track-change message. In every case
            // TRACK_PAUSED becomes false before playControl.
            if (!UtilFunctions.isServiceRunning(PlayingService::class.java.name, applicationContext)) {
                startService(Intent(applicationContext, PlayingService::class.java))
            } else if (TRACK_PAUSED) {
                PLAY_PAUSE_HANDLER!!.sendMessage(
                    PLAY_PAUSE_HANDLER!!.obtainMessage(
                        0,
                        resources.getString(R.string.pause)
                    )
                )
            } else {
                TRACK_CHANGE_HANDLER!!.sendMessage(TRACK_CHANGE_HANDLER!!.obtainMessage())
            }
            TRACK_PAUSED = false
            controls.playControl(applicationContext)
        } else if (view === findViewById<View>(R.id.pause_button)) {
            controls.pauseControl(applicationContext)
        } else if (view === findViewById<View>(R.id.next_button)) {
            // The title is read from TRACK_POSITION after the control call, so it reflects
            // whatever position the control left.
            controls.nextControl(applicationContext, true)
            setToolbarTitle(getString(R.string.sorat) + " " + TRACK_LIST[TRACK_POSITION].title)
        } else if (view === findViewById<View>(R.id.previous_button)) {
            controls.previousControl(applicationContext, true)
            setToolbarTitle(getString(R.string.sorat) + " " + TRACK_LIST[TRACK_POSITION].title)
        } else if (view === findViewById<View>(R.id.shuffle_button)) {
            // The toggle is saved at once, so changeButton and later screens read the new value.
            settings.isPlayingShuffle = !settings.isPlayingShuffle
            settings.save()
            if (settings.isPlayingShuffle) {
                findViewById<ImageButton>(R.id.shuffle_button).setImageResource(R.drawable.ic_shuffle_active)
            } else {
                findViewById<ImageButton>(R.id.shuffle_button).setImageResource(R.drawable.ic_shuffle)
            }
        } else if (view === findViewById<View>(R.id.repeat_button)) {
            // Repeat cycles NONE, then ALL, then ONE, then back to NONE. For example, a stored ALL
            // becomes ONE with the repeat-one icon. Any other stored value leaves mode null, and
            // mode!! then throws.
            when (settings.playingRepeatMode) {
                RepeatMode.REPEAT_NONE.value -> {
                    mode = RepeatMode.REPEAT_ALL
                    drawable = R.drawable.ic_repeat_active
                }
                RepeatMode.REPEAT_ALL.value -> {
                    mode = RepeatMode.REPEAT_ONE
                    drawable = R.drawable.ic_repeat_one_active
                }
                RepeatMode.REPEAT_ONE.value -> {
                    mode = RepeatMode.REPEAT_NONE
                    drawable = R.drawable.ic_repeat
                }
            }
            findViewById<ImageButton>(R.id.repeat_button).setImageResource(drawable)
            settings.playingRepeatMode = mode!!.value
            settings.save()
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs before the try, so one button is already hidden even if the refresh below
        // throws. Exceptions inside the try are swallowed.
        if (TRACK_PAUSED)
            findViewById<View>(R.id.pause_button).visibility = View.GONE
        else
            findViewById<View>(R.id.play_button).visibility = View.GONE
        findViewById<View>(R.id.buffer_duration_text_view).visibility = View.VISIBLE
        // Each resume installs a new handler. Handler() binds it to the calling thread's looper,
        // here the main thread, and senders reach it through PROGRESSBAR_HANDLER.
        PROGRESSBAR_HANDLER = CustomHandler()
        try {
            if (UtilFunctions.isServiceRunning(PlayingService::class.java.name, applicationContext)) {
                updateUI()
                changeButton()
                findViewById<TextView>(R.id.duration_text_view).text =
                    UtilFunctions.getDuration(TRACK_LIST[TRACK_POSITION].duration!!)
            }
            // This runs whether or not the service is running, so the buttons always match
            // TRACK_PAUSED and the saved settings.
            changeButton()
        } catch (e: Exception) {
        }
    }

    class CustomHandler : Handler() {
        override fun handleMessage(message: Message) {
            // The message object must be an Array<Int> with at least three entries. Index 0 is the
            // buffered time shown as text, and index 2 is the seek-bar progress.
            val array = message.obj as Array<Int>
            bufferDurationTextView.text = UtilFunctions.getDuration(array[0])
            if (array[2] == 0)
                progressBar.progress = 0
            else
                progressBar.progress = array[2]
        }
    }

    /**
     * Shared Controls instance that carries out play, pause, next and previous.
     */
    private val controls = Controls.instance

    companion object {
        lateinit var settings: Settings
        lateinit var playButton: ImageButton
        lateinit var pauseButton: ImageButton
        lateinit var shuffleButton: ImageButton
        lateinit var repeatButton: ImageButton
        lateinit var progressBar: SeekBar
        lateinit var durationTextView: TextView
        lateinit var bufferDurationTextView: TextView
        lateinit var soratStr: String
        lateinit var titleTextView: TextView
        /**
         * Starts empty, so indexing it before onCreate loads the tracks throws.
         */
        var TRACK_LIST: List<Track> = ArrayList()
        var TRACK_POSITION = 0
        var isPrepared: Boolean = false
        /**
         * Starts true, so the play button shows until playback is started.
         */
        var TRACK_PAUSED:Boolean = true
        var PROGRESSBAR_HANDLER : Handler? = null
        var TRACK_CHANGE_HANDLER : Handler? = null
        var PLAY_PAUSE_HANDLER : Handler? = null

        /**
         * Single entry point for outside callers to refresh both the title and the buttons.
         */
        fun changeUI() {
            updateUI()
            changeButton()
        }

        fun updateUI() {
            // The title view and the toolbar both get the same "sorat" prefix plus the title.
            titleTextView.text = soratStr + TRACK_LIST[TRACK_POSITION].title
            CommonActivity.setToolbarTitle(soratStr + TRACK_LIST[TRACK_POSITION].title)

        }

        /**
         * Shows exactly one of the play and pause buttons, chosen by TRACK_PAUSED. It then sets
         * the repeat and shuffle icons from the saved settings.
         */
        fun changeButton() {
            if (TRACK_PAUSED) {
                pauseButton.visibility = View.GONE
                playButton.visibility = View.VISIBLE
            } else {
                pauseButton.visibility = View.VISIBLE
                playButton.visibility = View.GONE
            }
            var drawable = 0
            // A repeat value matching none of the three modes leaves drawable at 0.
            when (settings.playingRepeatMode) {
                RepeatMode.REPEAT_NONE.value -> drawable = R.drawable.ic_repeat
                RepeatMode.REPEAT_ALL.value -> drawable = R.drawable.ic_repeat_active
                RepeatMode.REPEAT_ONE.value -> drawable = R.drawable.ic_repeat_one_active
            }
            repeatButton.setImageResource(drawable)
            drawable = if (settings.isPlayingShuffle)
                R.drawable.ic_shuffle_active
            else
                R.drawable.ic_shuffle
            shuffleButton.setImageResource(drawable)
        }
    }
}
