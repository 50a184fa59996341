/*
 * Tests Controls without a real service. Before each test, ActivityManager reports PlayingService
 * as running, the track list holds three dummy tracks, and the two PlayerActivity handlers only
 * record what reaches them: "track" for a reload, or the message object for play/pause. move sets
 * the repeat mode and position, runs one control, drains the looper, and returns the new position
 * with what was sent. The cases pin down how each repeat mode treats the list's ends, that a
 * forced next leaves repeat-one's track, that shuffle stays in range, and that play and pause wait
 * for preparation.
 */
package com.fenrenex.quran.ajamy

import android.app.ActivityManager
import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import com.fenrenex.quran.ajamy.activity.PlayerActivity
import com.fenrenex.quran.ajamy.controls.Controls
import com.fenrenex.quran.ajamy.model.Settings.RepeatMode
import com.fenrenex.quran.ajamy.model.Track
import com.fenrenex.quran.ajamy.service.PlayingService
import com.fenrenex.quran.ajamy.utils.SettingsService
import com.fenrenex.quran.ajamy.utils.UtilFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Controls' rules on a list of three tracks, with the handlers that the service would set
 * recording what reaches them, and UtilFunctions' duration text.
 */
class RulesTest : AppTest() {
    private val controls = Controls.instance
    private val sent = ArrayList<Any>()

    @Before
    fun running() {
        // isServiceRunning finds this entry. The last test removes it to show that controls then
        // do nothing.
        val info = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, PlayingService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
        // Replacing the static list makes positions 0 to 2 the whole range.
        PlayerActivity.TRACK_LIST = List(3) { Track("$it", "$it", null, 1000) }
        PlayerActivity.TRACK_CHANGE_HANDLER = Handler(Looper.getMainLooper()) { sent.add("track"); true }
        PlayerActivity.PLAY_PAUSE_HANDLER = Handler(Looper.getMainLooper()) { sent.add(it.obj); true }
        // false means no track is preparing, so play and pause are passed on.
        PlayerActivity.isPrepared = false
    }

    /** Where a control moves from position in repeat mode, and what it sends. */
    private fun move(position: Int, mode: RepeatMode, control: Controls.() -> Unit): Pair<Int, List<Any>> {
        SettingsService().load().playingRepeatMode = mode.value
        PlayerActivity.TRACK_POSITION = position
        sent.clear()
        controls.control()
        idle()
        // sent is copied, because the next move clears it.
        return Pair(PlayerActivity.TRACK_POSITION, sent.toList())
    }

    @Test
    fun repeatAllWrapsAroundBothWays() {
        // Next from the last position, 2, wraps to 0, and previous from 0 wraps to 2. Each sends
        // one track reload.
        assertEquals(Pair(0, listOf("track")), move(2, RepeatMode.REPEAT_ALL) { nextControl(app) })
        assertEquals(Pair(2, listOf("track")), move(0, RepeatMode.REPEAT_ALL) { previousControl(app, true) })
    }

    @Test
    fun repeatNonePausesAtBothEnds() {
        // Under no repeat, even a forced next at the end sends Pause and keeps position 2.
        // Previous at 0 does the same, while next from 0 moves normally.
        assertEquals(Pair(2, listOf("Pause")), move(2, RepeatMode.REPEAT_NONE) { nextControl(app, true) })
        assertEquals(Pair(0, listOf("Pause")), move(0, RepeatMode.REPEAT_NONE) { previousControl(app) })
        assertEquals(Pair(1, listOf("track")), move(0, RepeatMode.REPEAT_NONE) { nextControl(app) })
    }

    @Test
    fun repeatOneReplaysAtATracksEndAndMovesWhenForced() {
        // An unforced next, as at a track's end, replays position 1. A forced next moves on to 2.
        assertEquals(Pair(1, listOf("track")), move(1, RepeatMode.REPEAT_ONE) { nextControl(app) })
        assertEquals(Pair(2, listOf("track")), move(1, RepeatMode.REPEAT_ONE) { nextControl(app, true) })
    }

    @Test
    fun shuffleStaysInRange() {
        SettingsService().load().isPlayingShuffle = true
        // Thirty draws from position 2 must all land in 0..2 and must not all be the same.
        val positions = (1..30).map { move(2, RepeatMode.REPEAT_NONE) { nextControl(app) }.first }
        assertTrue(positions.all { it in 0..2 } && positions.toSet().size > 1)
    }

    @Test
    fun playAndPauseWaitForPreparationAndNothingMovesWithoutTheService() {
        PlayerActivity.isPrepared = true
        // While isPrepared is true, neither play nor pause sends anything.
        assertEquals(Pair(0, emptyList<Any>()), move(0, RepeatMode.REPEAT_ALL) { playControl(app); pauseControl(app) })
        PlayerActivity.isPrepared = false
        // Once prepared, play sends the Play string, which the service reads as resume.
        assertEquals(Pair(0, listOf("Play")), move(0, RepeatMode.REPEAT_ALL) { playControl(app) })
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(emptyList())
        // With no running service, even a forced next leaves the position alone and sends nothing.
        assertEquals(Pair(0, emptyList<Any>()), move(0, RepeatMode.REPEAT_ALL) { nextControl(app, true) })
    }

    @Test
    fun durationsShowHoursOnlyWhenThereAreAny() {
        assertEquals("05:07", UtilFunctions.getDuration(307_000))
        // 3723 s is 1 h, 2 min and 3 s.
        assertEquals("01:02:03", UtilFunctions.getDuration(3_723_000))
    }
}
