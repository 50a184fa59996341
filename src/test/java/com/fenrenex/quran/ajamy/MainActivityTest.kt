/*
 * Checks the launcher screen: all 114 catalogue rows and their downloaded markers, that tapping a
 * row opens the player, the About dialog, and download mode. The activity is built lazily, so a
 * test can create a track file before TrackService scans for downloads. row asks the adapter for a
 * fresh view, so it reflects the adapter's current state instead of a recycled child.
 */
package com.fenrenex.quran.ajamy

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.fenrenex.quran.ajamy.activity.MainActivity
import com.fenrenex.quran.ajamy.activity.PlayerActivity
import com.fenrenex.quran.ajamy.model.Track
import com.fenrenex.quran.ajamy.utils.UtilFunctions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    /**
     * Track URLs in these checks are this address plus a three-digit number, such as 001.mp3.
     */
    private val url = "http://localhost:8080/"
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().visible().get() }
    private val list by lazy { activity.findViewById<ListView>(R.id.track_list_view) }

    private fun row(position: Int) = list.adapter.getView(position, null, list)

    private fun shown(row: View, id: Int) = row.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun theListShowsEverySurahAndMarksTheDownloadedOnes() {
        // Created before list is first read, so the lazy activity is built afterwards and track 2
        // gets a path.
        UtilFunctions.trackFile(url + "002.mp3").apply { parentFile!!.mkdirs(); createNewFile() }
        assertEquals(114, list.adapter.count)
        // Index 113 is the 114th track, so its URL ends in 114.mp3. The duration 300000 comes from
        // track_lengths.
        val last = list.adapter.getItem(113) as Track
        assertEquals(listOf("An-Nas", url + "114.mp3", 300000), listOf(last.title, last.url, last.duration))
        assertEquals("Surat Al-Fatihah", list.getChildAt(0).findViewById<TextView>(R.id.trackName).text)
        // Row 0 has no file, while row 1 matches the 002.mp3 file created above.
        assertEquals(false, shown(list.getChildAt(0), R.id.downloaded_image_view))
        assertEquals(true, shown(list.getChildAt(1), R.id.downloaded_image_view))
    }

    @Test
    fun tappingARowOpensThePlayerOnIt() {
        // The clicked position, 3, must reach PlayerActivity unchanged as the "trackPos" extra.
        list.performItemClick(list.getChildAt(3), 3, 3)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(3, intent.getIntExtra("trackPos", -1))
    }

    @Test
    fun aboutShowsTheVersionAndItsLinksOpenAChooser() {
        shadowOf(activity).clickMenuItem(R.id.about_item)
        idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("about") as DialogFragment).dialog!!
        assertEquals("Version 1.0", dialog.findViewById<TextView>(R.id.aboutVersion).text.toString())
        dialog.findViewById<View>(R.id.fenrenexWebsite).performClick()
        // The website link starts a chooser that wraps an intent carrying web_url as its data.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(app.getString(R.string.web_url), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun downloadModeDownloadsTheChosenTracksOnly() {
        shadowOf(activity).clickMenuItem(R.id.download_item)
        assertEquals(true, shown(row(0), R.id.remove_from_download_fb))
        // Clicking row 0's button swaps it for the other button. After that, row 0 is the only
        // chosen track, so leaving the mode makes exactly one request.
        row(0).findViewById<View>(R.id.remove_from_download_fb).performClick()
        assertEquals(true, shown(row(0), R.id.add_to_download_fb))
        shadowOf(activity).clickMenuItem(R.id.download_item)
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(url + "001.mp3", request.uri.toString())
        // The destination is the same path trackFile computes, so TrackService will later find the
        // file.
        assertEquals(UtilFunctions.trackFile(url + "001.mp3").path, request.destination.path)
        // Leaving the mode clears the choice and hides the choose buttons.
        assertEquals(false, shown(row(0), R.id.add_to_download_fb))
    }
}
