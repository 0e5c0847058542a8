/*
 * Helpers that the Robolectric tests share. They set up the device (installed apps and the three
 * permissions), launch MainActivity, and read what the fragment in android.R.id.content currently
 * shows. Helpers that act on the app drain the main looper afterwards, so asserts see the settled
 * screen.
 */
package com.ixledor.bixremap

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.TextView
import com.ixledor.bixremap.service.RemapService
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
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
    /**
     * A getter, so every access reads the running test's application instead of keeping one in the
     * object.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Object initialisation runs on first access, which grantPermissions or launch performs before
     * any io work starts.
     */
    init {
        // The io work (the app list, saving a screenshot) runs on the test thread.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    /** An app with a launcher activity, installed through Robolectric's package manager. */
    fun installApp(packageName: String, label: String) {
        val packageManager = shadowOf(context.packageManager)
        // Returns the activity already registered under this component, or a new one. The label is
        // then written back so it takes effect.
        val activity = packageManager.addActivityIfNotPresent(ComponentName(packageName, "$packageName.Main"))
        activity.nonLocalizedLabel = label
        packageManager.addOrUpdateActivity(activity)
        // The MAIN and LAUNCHER filter is what lets queries for launcher activities find the app.
        packageManager.addIntentFilterForActivity(ComponentName(packageName, activity.name),
            IntentFilter(Intent.ACTION_MAIN).also { it.addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Each flag left true grants its permission. When a flag is false, the usage op is set to
     * ignored, no accessibility service is enabled, and overlays are refused.
     */
    fun grantPermissions(usage: Boolean = true, accessibility: Boolean = true, overlay: Boolean = true) {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
            if (usage) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            if (accessibility) ComponentName(context, RemapService::class.java).flattenToString() else "")
        ShadowSettings.setCanDrawOverlays(overlay)
    }

    fun launch(): ActivityController<MainActivity> {
        // setup() runs the activity up to resumed and visible. idle() then runs the queued
        // fragment commit, so shown() finds a fragment.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Throws when no fragment is attached to the content container.
     */
    fun MainActivity.shown(): Fragment = supportFragmentManager.findFragmentById(android.R.id.content)!!

    fun MainActivity.click(id: Int) {
        // The id must belong to a view of the shown fragment; otherwise the lookup finds nothing.
        shown().view!!.findViewById<View>(id).performClick()
        idle()
    }

    /** The options menu as the action bar builds and prepares it. */
    fun MainActivity.menu(): Menu {
        val menu = RoboMenu(this)
        // Calls the create hook and then the prepare hook, as the action bar does, so changes made
        // in the prepare step show up in the menu.
        onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
        onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)
        return menu
    }

    /** The rows a list shows, laid out as on a screen. */
    fun RecyclerView.rows(): List<View> {
        // Only rows that fit within the 480 by 800 pixel area are created and returned; rows
        // further down the list are left out.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
        return (0 until childCount).map { getChildAt(it) }
    }

    fun View.name() = findViewById<TextView>(R.id.name).text.toString()

    /**
     * A tick that is INVISIBLE and a tick that is GONE both count as unticked.
     */
    fun View.ticked() = findViewById<View>(R.id.tick).visibility == View.VISIBLE

    fun MainActivity.text(id: Int) = shown().view!!.findViewById<TextView>(id).text.toString()
}
