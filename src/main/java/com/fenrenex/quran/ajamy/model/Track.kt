package com.fenrenex.quran.ajamy.model

/**
 * One surah's recording. path is its downloaded file, or null; duration is in milliseconds;
 * download is set while the track is chosen to be downloaded.
 */
class Track(
    val title: String,
    val url: String,
    val path: String?,
    val duration: Int?,
    var download: Boolean = false
)
