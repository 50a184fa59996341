/*
 * Shows the catalogue from TrackService in a ListView through TrackListAdapter, and opens
 * PlayerActivity with the tapped row's position as the "trackPos" extra. The Download menu item
 * flips the adapter's isDownloadAction flag. On the press that leaves download mode, while the
 * flag is still true, downloadChosenTracks hands every track flagged for download to the system
 * DownloadManager before the flag flips back. A receiver registered in onCreate and unregistered
 * in onDestroy redraws the rows whenever a download completes.
 */
package com.fenrenex.quran.ajamy.activity

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import com.fenrenex.quran.ajamy.R
import com.fenrenex.quran.ajamy.adapter.TrackListAdapter
import com.fenrenex.quran.ajamy.fragment.AboutFragment
import com.fenrenex.quran.ajamy.utils.UtilFunctions

/**
 * The launcher screen: the track list, and a menu with About and Download. Download turns download
 * mode on; choosing it again downloads the chosen tracks and turns the mode off.
 */
class MainActivity : CommonActivity() {
    /**
     * Assigned in onCreate, and both the receiver and the menu handler read it, so neither may run
     * before onCreate has set it.
     */
    private lateinit var adapter: TrackListAdapter

    // Redraws the rows when a download ends, so its downloaded marker shows.
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        adapter = TrackListAdapter(this, R.layout.track_list, trackService.getTracks())
        val listView = findViewById<ListView>(R.id.track_list_view)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, PlayerActivity::class.java).putExtra("trackPos", position))
        }
        // Registered only after the adapter is assigned, because onReceive dereferences the
        // lateinit adapter.
        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    override fun onDestroy() {
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.about_item -> AboutFragment().show(supportFragmentManager, "about")
            R.id.download_item -> {
                // The download runs before the flag flips, so it happens only when leaving
                // download mode. Entering the mode just redraws the rows with their choose
                // buttons.
                if (adapter.isDownloadAction) downloadChosenTracks()
                adapter.isDownloadAction = !adapter.isDownloadAction
                adapter.notifyDataSetChanged()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun downloadChosenTracks() {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Each chosen track is enqueued once and then unflagged, so a later pass does not fetch it
        // again. With no track chosen, nothing is enqueued.
        for (i in 0 until adapter.count) {
            val track = adapter.getItem(i)!!
            if (track.download) {
                val file = UtilFunctions.trackFile(track.url)
                manager.enqueue(
                    DownloadManager.Request(Uri.parse(track.url))
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, file.name)
                )
                track.download = false
            }
        }
    }
}
