/*
 * Receives the notification button broadcasts and passes each action to the shared Controls
 * instance. Play, pause, next and previous map straight to Controls calls. Delete, sent when the
 * notification is dismissed, pauses playback first and then stops PlayingService.
 */
package com.fenrenex.quran.ajamy.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenrenex.quran.ajamy.controls.Controls
import com.fenrenex.quran.ajamy.service.PlayingService

class NotificationBroadcast : BroadcastReceiver() {

    private val controls = Controls.instance

    /**
     * Each action is compared against the PlayingService constants; a broadcast with any other
     * action, or with none, is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == PlayingService.NOTIFY_PLAY) {
            controls.playControl(context)
        } else if (action == PlayingService.NOTIFY_PAUSE) {
            controls.pauseControl(context)
        } else if (action == PlayingService.NOTIFY_NEXT) {
            controls.nextControl(context, true)
        } else if (action == PlayingService.NOTIFY_DELETE) {
            // Pausing runs before the service stops, so playback is halted even if stopService
            // fails.
            controls.pauseControl(context)
            // If the first stopService throws, it is tried once more; a second failure is not
            // caught and leaves onReceive.
            try {
                context.stopService(Intent(context, PlayingService::class.java))
            } catch (e: Exception) {
                context.stopService(Intent(context, PlayingService::class.java))
            }

        } else if (action == PlayingService.NOTIFY_PREVIOUS) {
            controls.previousControl(context, true)
        }
    }
}
