/*
 * Base for the Robolectric tests. Every media source reports a 300000 ms length and is logged in
 * opened, and the shared settings are reset to repeat mode 0 with no shuffle. openPlayer launches
 * PlayerActivity on a list position. startService then takes the service the app asked to start,
 * reports it to ActivityManager as running so that isServiceRunning checks pass, creates and
 * starts it, and drains the main looper.
 */
package com.fenrenex.quran.ajamy

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.fenrenex.quran.ajamy.activity.PlayerActivity
import com.fenrenex.quran.ajamy.service.PlayingService
import com.fenrenex.quran.ajamy.utils.SettingsService
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/**
 * What the tests share: every recording lasts 5 minutes and what the player opens is recorded;
 * services that the app starts are started as Android would, and count as running.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every source the media player opens, in order, for the opened check below.
     */
    val opened = ArrayList<DataSource>()

    @Before
    fun setUp() {
        // MediaInfo(300000, 0) gives every recording a 5-minute length, which getDuration shows as
        // "05:00".
        ShadowMediaPlayer.setMediaInfoProvider { opened.add(it); MediaInfo(300000, 0) }
        // The settings object outlives a test, as it outlives a screen.
        SettingsService().load().apply { playingRepeatMode = 0; isPlayingShuffle = false }
    }

    fun openPlayer(position: Int): ActivityController<PlayerActivity> {
        val intent = Intent(app, PlayerActivity::class.java).putExtra("trackPos", position)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    fun startService(): ServiceController<PlayingService> {
        // Must follow an action that started the service; otherwise no started intent is queued.
        val intent = shadowOf(app).nextStartedService
        val info = ActivityManager.RunningServiceInfo().apply { service = intent.component }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
        // The idle call runs the messages posted during creation, including preparation and the
        // first progress update.
        return Robolectric.buildService(PlayingService::class.java, intent).create().startCommand(0, 0).also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Compares only the most recently opened source, so earlier opens do not count.
     */
    fun opened(url: String) = opened.last() == DataSource.toDataSource(url)
}
