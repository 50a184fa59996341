package com.fenrenex.quran.ajamy.utils

import android.content.Context
import com.fenrenex.quran.ajamy.R
import com.fenrenex.quran.ajamy.model.Track

/**
 * The catalogue, one track per surah in order, from the track_titles and track_lengths arrays. A
 * track's URL is tracks_base_url and its three-digit number.
 */
class TrackService(private val context: Context) {

    fun getTracks(): MutableList<Track> {
        val titles = context.resources.getStringArray(R.array.track_titles)
        val lengths = context.resources.getIntArray(R.array.track_lengths)
        val baseUrl = context.getString(R.string.tracks_base_url)
        return titles.mapIndexedTo(ArrayList()) { i, title ->
            val url = baseUrl + String.format("%03d.mp3", i + 1)
            val file = UtilFunctions.trackFile(url)
            Track(title, url, if (file.exists()) file.path else null, lengths[i])
        }
    }
}
