/*
 * Stateless helpers for checking the network, formatting durations, finding a running service and
 * locating a track's file. trackFile is shared by downloading and by catalogue loading, so both
 * agree on where a track lives.
 */
package com.fenrenex.quran.ajamy.utils

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import com.fenrenex.quran.ajamy.model.Track
import java.io.File

object UtilFunctions {

    fun checkInternetConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network at all, as well as when the active one is
        // not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * "mm:ss", with the hours in front when there are any.
     */
    fun getDuration(milliseconds: Int): String {
        // Truncates to whole seconds, so 307999 ms shows "05:07". 3723000 ms is 3723 s, which is
        // at least 3600, so it shows "01:02:03".
        val seconds = milliseconds / 1000
        return if (seconds >= 3600)
            String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        else
            String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    fun isServiceRunning(className: String, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Compares the fully qualified class name against every running service the system
        // reports.
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == className }
    }

    /**
     * Checks the same location that trackFile computes, so it agrees with where downloads are
     * saved.
     */
    fun isTrackDownloadedBefore(track: Track): Boolean = trackFile(track.url).exists()

    /**
     * Where a track is downloaded to: its URL's file name in the public Music folder.
     */
    fun trackFile(url: String): File = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
        url.substringAfterLast('/')
    )

    fun currentVersionSupportBigNotification(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
}
