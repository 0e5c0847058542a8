/*
 * Builds the about screen. The privacy, feedback, share and app-info rows call Util with the
 * fragment's context, and a version label is filled in. The title and back button are set in
 * onResume, so they are restored each time this fragment comes back to the front.
 */
package com.ixledor.bixremap.fragment

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixledor.bixremap.R
import com.ixledor.bixremap.base.BaseFragment
import com.ixledor.bixremap.util.Util

class AboutFragment : BaseFragment() {
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view.findViewById<RelativeLayout>(R.id.policy).setOnClickListener {
            Util.viewPrivacy(context)
        }

        this.view.findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {
            Util.sendEmail(context)
        }

        this.view.findViewById<RelativeLayout>(R.id.share).setOnClickListener {
            Util.share(context)
        }

        val version = this.view.findViewById<TextView>(R.id.version)
        // The number is a literal joined to the localized label with a space. It is not read from
        // the package.
        version.text = getString(R.string.version) + " 1.0.4"

        this.view.findViewById<RelativeLayout>(R.id.app_info).setOnClickListener {
            Util.viewAppInfo(context)
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_about
    }

    override fun onResume() {
        super.onResume()
        appManager!!.updateTitle(getString(R.string.about))
        appManager!!.showBackButton(true)
    }
}
