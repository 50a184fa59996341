/*
 * Shows a list of tracks as rows, each with a localized prefix and the track title. The public
 * isDownloadAction flag switches every row between two modes. In selection mode, two mutually
 * exclusive buttons flip the track's download flag. In normal mode, rows only mark tracks already
 * downloaded. Each flip calls notifyDataSetChanged, which makes the list call getView again, so
 * the row re-renders from the changed Track.
 */
package com.fenrenex.quran.ajamy.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.github.siyamed.shapeimageview.CircularImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenrenex.quran.ajamy.R
import com.fenrenex.quran.ajamy.customView.CustomTextView
import com.fenrenex.quran.ajamy.model.Track
import com.fenrenex.quran.ajamy.utils.UtilFunctions

class TrackListAdapter(mContext: Context, resource: Int, trackList: MutableList<Track>) :
    ArrayAdapter<Track>(mContext, resource, trackList) {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val trackList: MutableList<Track> =
        trackList
    /**
     * Read on every getView call, so after changing it the owner must refresh the adapter for the
     * rows to switch mode.
     */
    var isDownloadAction: Boolean = false

    private var trackNameTV: CustomTextView? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.track_list, parent, false)
        val track = trackList[position]

        trackNameTV = view.findViewById<CustomTextView>(R.id.trackName)

        val downloadedImg =
            view.findViewById<CircularImageView>(R.id.downloaded_image_view)

        val cartImg =
            view.findViewById<FloatingActionButton>(R.id.add_to_download_fb)
        val minusImg =
            view.findViewById<FloatingActionButton>(R.id.remove_from_download_fb)


        trackNameTV!!.text =
            context.getString(R.string.sorat) + " " + track.title
        if (isDownloadAction) {
            // In selection mode, a track marked for download shows the cart button and the
            // highlight colour. An unmarked track shows only the minus button.
            if (track.download) {
                cartImg.visibility = View.VISIBLE
                minusImg.visibility = View.GONE
                downloadedImg.visibility = View.GONE
                view.setBackgroundColor(
                    context.resources.getColor(R.color.selected_to_download)
                )
            } else {
                minusImg.visibility = View.VISIBLE
                cartImg.visibility = View.GONE
                downloadedImg.visibility = View.GONE
            }
        } else {
            minusImg.visibility = View.GONE
            cartImg.visibility = View.GONE
            downloadedImg.visibility = View.VISIBLE
            // Only this branch checks storage. The downloaded badge is shown or hidden for each
            // track by UtilFunctions.isTrackDownloadedBefore.
            if (UtilFunctions.isTrackDownloadedBefore(track)) {
                view.findViewById<View>(R.id.downloaded_image_view).visibility = View.VISIBLE
            } else {
                view.findViewById<View>(R.id.downloaded_image_view).visibility = View.GONE
            }
        }

        // The two listeners form a toggle. An unmarked track shows minus, and clicking it marks
        // the track. The cart button then appears, and clicking it unmarks the track again.
        minusImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                track.download = true
                notifyDataSetChanged()
            }
        })
        cartImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                track.download = false
                notifyDataSetChanged()
            }
        })


        return view
    }

}
