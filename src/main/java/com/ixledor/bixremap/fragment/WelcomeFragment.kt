/*
 * Shows a setup screen for three permissions: usage access, an accessibility service and drawing
 * over other apps. Tapping a row opens that permission's system settings page, but only while Util
 * reports it is missing. onResume checks all three again and sets each row's icon to a done or a
 * next mark, so the screen updates after the user comes back from settings. The start button opens
 * the root fragment only when appManager says no permission is still needed; otherwise it shows a
 * toast.
 */
package com.ixledor.bixremap.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixledor.bixremap.R
import com.ixledor.bixremap.base.BaseFragment
import com.ixledor.bixremap.util.Util

class WelcomeFragment : BaseFragment() {

    override fun getLayout(): Int = R.layout.fragment_welcome

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // appManager is dereferenced with !!, so this throws if BaseFragment has not set it by the
        // time onCreate runs.
        appManager!!.showActionBar(false)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Listeners are attached here because requireView() throws until the fragment's view has
        // been created.
        requireView().findViewById<RelativeLayout>(R.id.per).setOnClickListener {
            val context = requireContext()
            // When usage access is already granted, the tap does nothing.
            if (!Util.hasUsagePermission(context))
            {
                startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                appManager!!.showToast(getString(R.string.guide_activate))
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.per2).setOnClickListener {
            val context = requireContext()
            if (!Util.isServiceRunning(context))
            {
                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                startActivity(intent)
                appManager!!.showToast(getString(R.string.guide_activate))
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.per3).setOnClickListener {
            val context = requireContext()
            if (!Util.canDrawOverlays(context))
            {
                // The package URI opens this app's own overlay entry instead of the list of all
                // apps.
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${requireContext().packageName}"))
                )
            }
        }

        requireView().findViewById<TextView>(R.id.privacy_policy).setOnClickListener {
            Util.viewPrivacy(requireContext())
        }

        requireView().findViewById<TextView>(R.id.letStart).setOnClickListener {
            // Permissions are checked at the moment of the tap, so a grant made after the last
            // onResume still counts.
            if (!appManager!!.needRequestPermission()) appManager!!.showFragment("MAIN_TAG_ROOT", null)
            else appManager!!.showToast(getString(R.string.permission_noti))
        }
    }

    /**
     * Runs again each time the user returns from a settings page opened above, which keeps all
     * three icons matched to the current grants.
     */
    override fun onResume() {
        super.onResume()
        var context = requireContext()
        if (Util.hasUsagePermission(context))
        {
            requireView().findViewById<ImageView>(R.id.check).setImageDrawable(resources.getDrawable(R.drawable.ic_done, null))
        }
        else requireView().findViewById<ImageView>(R.id.check).setImageDrawable(resources.getDrawable(R.drawable.ic_next_per, null))

        if (Util.isServiceRunning(context))
        {
            requireView().findViewById<ImageView>(R.id.check2).setImageDrawable(resources.getDrawable(R.drawable.ic_done, null))
        }
        else requireView().findViewById<ImageView>(R.id.check2).setImageDrawable(resources.getDrawable(R.drawable.ic_next_per, null))

        if (Util.canDrawOverlays(context))
        {
            requireView().findViewById<ImageView>(R.id.check3).setImageDrawable(resources.getDrawable(R.drawable.ic_done, null))
        }
        else requireView().findViewById<ImageView>(R.id.check3).setImageDrawable(resources.getDrawable(R.drawable.ic_next_per, null))
    }
}
