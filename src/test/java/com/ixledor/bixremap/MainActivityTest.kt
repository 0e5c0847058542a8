/*
 * Checks the activity's two root screens under Robolectric. The welcome screen shows one icon per
 * permission and opens the matching settings page. Its start button stays put until every
 * permission is granted, and the screen rechecks on resume. The main screen toggles remapping,
 * sends a broadcast, and drops back to welcome once the accessibility service is off. The
 * uninstall menu item shows only on the main screen.
 */
package com.ixledor.bixremap

import android.content.Intent
import android.provider.Settings
import android.widget.ImageView
import android.widget.Switch
import com.ixledor.bixremap.TestApp.click
import com.ixledor.bixremap.TestApp.grantPermissions
import com.ixledor.bixremap.TestApp.launch
import com.ixledor.bixremap.TestApp.menu
import com.ixledor.bixremap.TestApp.shown
import com.ixledor.bixremap.TestApp.text
import com.ixledor.bixremap.fragment.MainFragment
import com.ixledor.bixremap.fragment.WelcomeFragment
import com.ixledor.bixremap.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun welcomeAsksForMissingPermissionsUntilAllAreGranted() {
        // Only accessibility is granted, so the second of the three icons shows done.
        grantPermissions(usage = false, accessibility = true, overlay = false)
        val controller = launch()
        val activity = controller.get()
        assertTrue(activity.shown() is WelcomeFragment)
        assertFalse(activity.supportActionBar!!.isShowing)
        // createdFromResId tells which drawable resource each ImageView was set from.
        val icon = { id: Int -> shadowOf((activity.shown().view!!.findViewById<ImageView>(id)).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.ic_next_per, R.drawable.ic_done, R.drawable.ic_next_per), listOf(icon(R.id.check), icon(R.id.check2), icon(R.id.check3)))

        activity.click(R.id.per)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(activity.getString(R.string.guide_activate), ShadowToast.getTextOfLatestToast())
        activity.click(R.id.per2)
        // nextStartedActivity takes started intents off a queue, so null means this tap started
        // nothing.
        assertNull("a granted row opens nothing", shadowOf(activity).nextStartedActivity)
        activity.click(R.id.per3)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)

        activity.click(R.id.privacy_policy)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        activity.click(R.id.letStart)
        // Missing permissions keep the user on welcome, with a toast.
        assertEquals(activity.getString(R.string.permission_noti), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.shown() is WelcomeFragment)

        grantPermissions()
        // Pausing and resuming makes the welcome screen check the permissions again.
        controller.pause().resume()
        assertEquals(List(3) { R.drawable.ic_done }, listOf(icon(R.id.check), icon(R.id.check2), icon(R.id.check3)))
        activity.click(R.id.letStart)
        assertTrue(activity.shown() is MainFragment)
    }

    @Test
    fun mainScreenFlipsRemapping() {
        grantPermissions()
        val controller = launch()
        val activity = controller.get()
        assertTrue(activity.shown() is MainFragment)
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
        assertEquals("Do nothing", activity.text(R.id.actionValue))
        assertEquals(activity.getString(R.string.upgrade_sum), activity.text(R.id.upgrade_sum))

        activity.click(R.id.enable)
        assertTrue(Util.isEnable(activity))
        assertTrue(activity.shown().view!!.findViewById<Switch>(R.id.switch_enable).isChecked)
        assertEquals(activity.getString(R.string.service_running), activity.text(R.id.enable_value))
        // The last broadcast carries the action the remap side listens for.
        assertEquals("ACTION_ENABLE", shadowOf(activity.application).broadcastIntents.last().action)

        activity.click(R.id.enable)
        assertFalse(Util.isEnable(activity))
        assertEquals(activity.getString(R.string.service_closed), activity.text(R.id.enable_value))

        activity.click(R.id.enable)
        grantPermissions(accessibility = false)
        // Remapping is on when the service is revoked, and resuming the main screen finds it off.
        controller.pause().resume()
        // The switch back to welcome is committed through the main looper.
        TestApp.idle()
        assertFalse("not trusted while the service is off", Util.isEnable(activity))
        assertTrue(activity.shown() is WelcomeFragment)
    }

    @Test
    fun uninstallIsOfferedOnTheMainScreenOnly() {
        grantPermissions()
        val activity = launch().get()
        assertTrue(activity.menu().findItem(R.id.uninstall).isVisible)
        shadowOf(activity).clickMenuItem(R.id.uninstall)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, intent.action)
        // The intent names this app's own package, so the system prompt uninstalls this app.
        assertEquals("package:com.ixledor.bixremap", intent.dataString)

        shadowOf(activity).clickMenuItem(R.id.about)
        // The pushed About screen must commit before the menu is read again.
        TestApp.idle()
        assertFalse(activity.menu().findItem(R.id.uninstall).isVisible)
    }
}
