/*
 * Drives PlayerActivity and PlayingService together on Robolectric's main looper. Each test opens
 * the player on a position, starts the service it asked for, then checks the screen's static
 * views, the opened source, the saved settings or the notification. Clicks and notification
 * actions pass through Controls and the service's handlers as posted messages, so each is followed
 * by idle. play advances the paused looper clock, which runs the progress runnable and lets the
 * shadow player reach a track's end after 300000 ms.
 */
package com.fenrenex.quran.ajamy

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import com.activeandroid.Model
import com.fenrenex.quran.ajamy.activity.PlayerActivity
import com.fenrenex.quran.ajamy.model.Settings
import com.fenrenex.quran.ajamy.service.PlayingService
import com.fenrenex.quran.ajamy.utils.SettingsService
import com.fenrenex.quran.ajamy.utils.UtilFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class PlayerTest : AppTest() {
    private val url = "http://localhost:8080/"

    private fun click(player: PlayerActivity, id: Int) {
        player.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Identifies a button's current state by the drawable resource it was created from.
     */
    private fun icon(button: ImageButton) = shadowOf(button.drawable).createdFromResId

    /**
     * Reads the row back from the database, so the check sees what was saved rather than the
     * shared in-memory object.
     */
    private fun saved() = Model.load(Settings::class.java, 1)!!

    /**
     * Advancing the clock also advances shadow playback, so 301 s carries a 300 s track past its
     * end.
     */
    private fun play(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun openingATrackShowsItAndPlaysItsUrl() {
        val player = openPlayer(2).get()
        startService()
        // Position 2 is the third surah. The title shows both in the static view and in the action
        // bar that CommonActivity set up.
        assertEquals("Surat Aal-Imran", PlayerActivity.titleTextView.text)
        assertEquals("Surat Aal-Imran", player.supportActionBar!!.title)
        // The 5-minute length, formatted by getDuration.
        assertEquals("05:00", PlayerActivity.durationTextView.text)
        assertTrue(opened(url + "003.mp3"))
        // After preparation the track plays, so only the pause button shows.
        assertEquals(View.GONE, PlayerActivity.playButton.visibility)
        assertEquals(View.VISIBLE, PlayerActivity.pauseButton.visibility)
    }

    @Test
    fun pauseAndPlaySwapTheButtons() {
        val player = openPlayer(0).get()
        startService()
        click(player, R.id.pause_button)
        assertTrue(PlayerActivity.TRACK_PAUSED)
        assertEquals(View.VISIBLE, PlayerActivity.playButton.visibility)
        click(player, R.id.play_button)
        assertFalse(PlayerActivity.TRACK_PAUSED)
        assertEquals(View.GONE, PlayerActivity.playButton.visibility)
    }

    @Test
    fun previousAndNextWrapAroundAndTheTitleFollows() {
        // Repeat-all is set before opening, so previous from 0 wraps to 113, the last track.
        SettingsService().load().playingRepeatMode = Settings.RepeatMode.REPEAT_ALL.value
        val player = openPlayer(0).get()
        startService()
        click(player, R.id.previous_button)
        assertEquals("Surat An-Nas", player.supportActionBar!!.title)
        assertTrue(opened(url + "114.mp3"))
        click(player, R.id.next_button)
        assertEquals("Surat Al-Fatihah", PlayerActivity.titleTextView.text)
        assertTrue(opened(url + "001.mp3"))
    }

    @Test
    fun repeatCyclesIsSavedAndDecidesWhatATrackEndDoes() {
        // Opens the last track, so a track end with repeat off has nowhere to move.
        val player = openPlayer(113).get()
        startService()
        // Starting from mode 0, the first click shows repeat-all's icon, the second repeat-one's,
        // and a third the plain icon.
        click(player, R.id.repeat_button)
        assertEquals(R.drawable.ic_repeat_active, icon(PlayerActivity.repeatButton))
        click(player, R.id.repeat_button)
        assertEquals(R.drawable.ic_repeat_one_active, icon(PlayerActivity.repeatButton))
        assertEquals(Settings.RepeatMode.REPEAT_ONE.value, saved().playingRepeatMode)
        // Cleared so that only an open caused by the track end can pass the check that follows.
        opened.clear()
        // 301 s passes the 300 s end; under repeat-one the same URL is opened again.
        play(301)
        assertTrue(opened(url + "114.mp3"))
        click(player, R.id.repeat_button)
        assertEquals(R.drawable.ic_repeat, icon(PlayerActivity.repeatButton))
        // With repeat off at the last track, the end pauses playback and the position stays at
        // 113.
        play(301)
        assertTrue(PlayerActivity.TRACK_PAUSED)
        assertEquals(113, PlayerActivity.TRACK_POSITION)
    }

    @Test
    fun shuffleTogglesIsSavedAndNextPicksAtRandom() {
        val player = openPlayer(0).get()
        startService()
        click(player, R.id.shuffle_button)
        assertEquals(R.drawable.ic_shuffle_active, icon(PlayerActivity.shuffleButton))
        assertTrue(saved().isPlayingShuffle)
        // With shuffle off, ten nexts from 0 would give 1 to 10 in order, so any other sequence
        // shows random picks.
        val positions = (1..10).map { click(player, R.id.next_button); PlayerActivity.TRACK_POSITION }
        assertNotEquals((1..10).toList(), positions)
        click(player, R.id.shuffle_button)
        assertEquals(R.drawable.ic_shuffle, icon(PlayerActivity.shuffleButton))
    }

    @Test
    fun progressFollowsPlaybackAndDroppingTheThumbSeeks() {
        openPlayer(0)
        startService()
        // After 30 s of 300 s, the elapsed text reads 00:30 and the bar reads 30000 * 100 / 300000
        // = 10.
        play(30)
        assertEquals("00:30", PlayerActivity.bufferDurationTextView.text)
        assertEquals(10, PlayerActivity.progressBar.progress)
        PlayerActivity.progressBar.progress = 50
        // Calls the listener as the end of a drag would. After one more second, the bar at 50 and
        // a time starting "02:3" show that playback moved to about 150000 ms.
        shadowOf(PlayerActivity.progressBar).onSeekBarChangeListener.onStopTrackingTouch(PlayerActivity.progressBar)
        play(1)
        assertEquals(50, PlayerActivity.progressBar.progress)
        assertTrue(PlayerActivity.bufferDurationTextView.text.startsWith("02:3"))
    }

    @Test
    fun offlineATrackWithoutItsFileStopsAndADownloadedOnePlays() {
        // With no active network, checkInternetConnection returns false.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        openPlayer(0)
        // Without its file, track 0 cannot play offline: a toast shows, the service is stopped and
        // none is started.
        assertEquals(app.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast())
        assertEquals(PlayingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(shadowOf(app).nextStartedService)
        val file = UtilFunctions.trackFile(url + "002.mp3").apply { parentFile!!.mkdirs(); createNewFile() }
        openPlayer(1)
        startService()
        // The track's path is used in place of its URL, so the file plays while offline.
        assertTrue(opened(file.path))
    }

    @Test
    fun theNotificationShowsTheTrackAndItsButtonsDriveThePlayer() {
        openPlayer(0)
        val service = startService()
        fun notification() = shadowOf(service.get()).lastForegroundNotification
        // Actions are indexed Previous 0, Pause/Play 1 and Next 2, as the title check below
        // confirms.
        fun press(action: Int) = notification().actions[action].actionIntent.send().also { idle() }
        assertEquals("Surat Al-Fatihah", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf("Previous", "Pause", "Next"), notification().actions.map { it.title.toString() })
        val manager = app.getSystemService(NotificationManager::class.java)
        // The channel's id is the package name.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(app.packageName).importance)
        press(1)
        assertTrue(PlayerActivity.TRACK_PAUSED)
        assertEquals("Play", notification().actions[1].title)
        press(1)
        assertFalse(PlayerActivity.TRACK_PAUSED)
        // Next from 0 gives 1, Al-Baqarah, because repeat mode is 0 and shuffle is off.
        press(2)
        assertEquals("Surat Al-Baqarah", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        press(0)
        assertEquals(0, PlayerActivity.TRACK_POSITION)
        // Dismissing the notification pauses playback and asks the service to stop.
        notification().deleteIntent.send()
        idle()
        assertTrue(PlayerActivity.TRACK_PAUSED)
        assertEquals(PlayingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // Destroying the service calls stopForeground(true), which removes its notification.
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
