package com.ixledor.bixremap

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.support.v4.app.Fragment
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.TextView
import com.ixledor.bixremap.service.RemapService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowSettings

/**
 * Test helpers: the three permissions of the welcome screen, and MainActivity started as the
 * launcher starts it.
 */
object TestApp {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun grantPermissions(usage: Boolean = true, accessibility: Boolean = true, overlay: Boolean = true) {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
            if (usage) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            if (accessibility) ComponentName(context, RemapService::class.java).flattenToString() else "")
        ShadowSettings.setCanDrawOverlays(overlay)
    }

    fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun MainActivity.shown(): Fragment = supportFragmentManager.findFragmentById(android.R.id.content)!!

    fun MainActivity.click(id: Int) {
        shown().view!!.findViewById<View>(id).performClick()
        idle()
    }

    /** The options menu as the action bar builds and prepares it. */
    fun MainActivity.menu(): Menu {
        val menu = RoboMenu(this)
        onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
        onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)
        return menu
    }

    fun MainActivity.text(id: Int) = shown().view!!.findViewById<TextView>(id).text.toString()
}
