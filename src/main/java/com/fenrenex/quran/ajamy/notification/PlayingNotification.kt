/*
 * Builds and posts the foreground media notification for PlayingService. The init block prepares
 * one broadcast PendingIntent per player action (play, pause, next, previous, delete), all aimed
 * at NotificationBroadcast and told apart only by their action. createPlayingNotification reads
 * the current track and pause state from PlayerActivity's static fields, makes sure a channel
 * exists on Android O and later, and attaches previous, play-or-pause and next buttons. It then
 * calls startForeground, so the notification keeps the service in the foreground. PlayerActivity's
 * track list and position must be set before each call.
 */
package com.fenrenex.quran.ajamy.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.fenrenex.quran.ajamy.R
import com.fenrenex.quran.ajamy.activity.PlayerActivity
import com.fenrenex.quran.ajamy.receiver.NotificationBroadcast
import com.fenrenex.quran.ajamy.service.PlayingService
import com.fenrenex.quran.ajamy.utils.UtilFunctions

class PlayingNotification(private val service: PlayingService) {

    /**
     * All five PendingIntents use request code 0 and flags 0, yet stay distinct because Intent
     * equality includes the action string; two intents with the same action would share one
     * PendingIntent.
     */
    private val playIntent: Intent
    private val playPendingIntent: PendingIntent
    private val pauseIntent: Intent
    private val pausePendingIntent: PendingIntent
    private val nextIntent: Intent
    private val nextPendingIntent: PendingIntent
    private val previousIntent: Intent
    private val previousPendingIntent: PendingIntent
    private val deleteIntent: Intent
    private val deletePendingIntent: PendingIntent

    init {
        playIntent = Intent(service, NotificationBroadcast::class.java)
        playIntent.action = PlayingService.NOTIFY_PLAY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) playIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        playPendingIntent = PendingIntent.getBroadcast(service, 0, playIntent, 0)

        pauseIntent = Intent(service, NotificationBroadcast::class.java)
        pauseIntent.action = PlayingService.NOTIFY_PAUSE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) pauseIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        pausePendingIntent = PendingIntent.getBroadcast(service, 0, pauseIntent, 0)

        nextIntent = Intent(service, NotificationBroadcast::class.java)
        nextIntent.action = PlayingService.NOTIFY_NEXT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nextIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        nextPendingIntent = PendingIntent.getBroadcast(service, 0, nextIntent, 0)

        previousIntent = Intent(service, NotificationBroadcast::class.java)
        previousIntent.action = PlayingService.NOTIFY_PREVIOUS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) previousIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        previousPendingIntent = PendingIntent.getBroadcast(service, 0, previousIntent, 0)

        deleteIntent = Intent(service, NotificationBroadcast::class.java)
        deleteIntent.action = PlayingService.NOTIFY_DELETE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) deleteIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        deletePendingIntent = PendingIntent.getBroadcast(service, 0, deleteIntent, 0)
        // This is kept in the companion object, so the value is shared by every instance of this
        // class rather than held per notification.
        currentVersionSupportBigNotification = UtilFunctions.currentVersionSupportBigNotification()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun getNotificationChannel(): String {
        val channelId = service.packageName
        val mNotificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (mNotificationManager.getNotificationChannel(channelId) == null) {
            createNotificationChannel(channelId)
        }
        return channelId
    }

    fun createPlayingNotification() {

        // TRACK_POSITION must be a valid index into TRACK_LIST; otherwise this lookup throws
        // before anything is posted.
        val trackName = PlayerActivity.TRACK_LIST[PlayerActivity.TRACK_POSITION].title

        val mNotificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val icon = BitmapFactory.decodeResource(service.resources, R.drawable.sheikh)

        // Channels exist only from Android O on, so older versions get a placeholder ID that the
        // builder does not use there.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getNotificationChannel() else ""
        // The actions are added in order previous, play/pause, next, which keeps the toggle button
        // between the two skip buttons in the MediaStyle layout.
        val builder = NotificationCompat.Builder(service, channelId)
                .setOngoing(false)
                .setContentTitle(service.getString(R.string.sorat) + " " + trackName)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(icon)
                .setChannelId(channelId)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(deletePendingIntent)
                .addAction(R.drawable.ic_previous, service.getString(R.string.previous), previousPendingIntent)
                .setStyle(androidx.media.app.NotificationCompat.MediaStyle())

        //show play action when paused, pause action otherwise
        if (PlayerActivity.TRACK_PAUSED) {
            builder.addAction(R.drawable.ic_play, service.getString(R.string.play), playPendingIntent)
        } else {
            builder.addAction(R.drawable.ic_pause, service.getString(R.string.pause), pausePendingIntent)
        }


        builder.addAction(R.drawable.ic_next, service.getString(R.string.next), nextPendingIntent)

        val notification = builder.build()
        // The foreground flag is OR-ed onto the built Notification, so any flags the builder
        // already set are kept.
        notification.flags = notification.flags or Notification.FLAG_FOREGROUND_SERVICE

        // A channel with this ID may already exist from getNotificationChannel; re-creating it
        // with the same ID updates its name, but Android keeps the importance set at first
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = service.getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(channelId, name, importance)
            mChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            builder.setChannelId(channelId)
            mNotificationManager.createNotificationChannel(mChannel)
        }

        // The fixed ID 999 means each call replaces the same notification instead of adding a new
        // one.
        service.startForeground(999, notification)
    }


    /**
     * Called only when no channel with this ID exists yet; the name "Player" stays until
     * createPlayingNotification renames the channel with the app name.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String) {
        // Uses IMPORTANCE_HIGH with lights disabled.
        val mChannel = NotificationChannel(channelId, "Player", NotificationManager.IMPORTANCE_HIGH)
        mChannel.enableLights(false)
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)
    }

    companion object {
        private var currentVersionSupportBigNotification = false
    }
}
