/*
 * Shows an about dialog with no title bar. It appends the installed version name to the layout's
 * version text, and opens one of two configured links when its text views are tapped. Each link is
 * opened through a system chooser built from an ACTION_VIEW intent.
 */
package com.fenrenex.quran.ajamy.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.fenrenex.quran.ajamy.R

class AboutFragment : DialogFragment(), View.OnClickListener {
    private var facebookTV: TextView? = null
    private var websiteTV: TextView? = null
    private var versionTV: TextView? = null

    private val appVersionName: String
        get() {
            // Stays empty when the package manager cannot find this package, so the version line
            // then ends in a bare space.
            var versionName = ""
            try {
                val packageManager = activity!!.packageManager
                val packageInfo =
                    packageManager.getPackageInfo(activity!!.packageName, 0)
                versionName = packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                //ignore it
            }

            return versionName
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The no-title feature has to be requested on the dialog's window before content is added
        // to it, which is why this step comes first.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        val view = inflater.inflate(R.layout.fragment_about, container, false)

        facebookTV = view.findViewById<TextView>(R.id.fenrenexFacebook)
        websiteTV = view.findViewById<TextView>(R.id.fenrenexWebsite)

        versionTV = view.findViewById<TextView>(R.id.aboutVersion)

        facebookTV!!.setOnClickListener(this)
        websiteTV!!.setOnClickListener(this)

        versionTV!!.text = versionTV!!.text.toString() + " " + appVersionName


        return view
    }

    override fun onClick(v: View) {
        // Any other view id is ignored.
        when (v.id) {
            R.id.fenrenexFacebook -> goToUrl(resources.getString(R.string.face_url))
            R.id.fenrenexWebsite -> goToUrl(resources.getString(R.string.web_url))
        }
    }

    private fun goToUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        val title = getString(R.string.chooser_title)
        // The chooser title comes from resources, and the user picks which app opens the link.
        startActivity(Intent.createChooser(intent, title))
    }
}
