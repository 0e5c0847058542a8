/*
 * Drives the choice screens through the activity under Robolectric. It covers the gesture screen's
 * tabs, the action list, the app list loaded on an RxJava io scheduler, and the lock-screen
 * dialog. Each test starts from the main screen and checks both the value stored in preferences
 * and what the main screen shows afterward.
 */
package com.ixledor.bixremap

import android.content.DialogInterface
import android.support.design.widget.TabLayout
import android.support.v7.app.ActionBar
import android.support.v7.widget.RecyclerView
import android.widget.CheckBox
import com.ixledor.bixremap.TestApp.click
import com.ixledor.bixremap.TestApp.grantPermissions
import com.ixledor.bixremap.TestApp.idle
import com.ixledor.bixremap.TestApp.installApp
import com.ixledor.bixremap.TestApp.launch
import com.ixledor.bixremap.TestApp.name
import com.ixledor.bixremap.TestApp.rows
import com.ixledor.bixremap.TestApp.shown
import com.ixledor.bixremap.TestApp.text
import com.ixledor.bixremap.TestApp.ticked
import com.ixledor.bixremap.fragment.ActionFragment
import com.ixledor.bixremap.fragment.ActionGestureFragment
import com.ixledor.bixremap.fragment.AppFragment
import com.ixledor.bixremap.fragment.MainFragment
import com.ixledor.bixremap.util.Util
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ActionChoiceTest {

    /**
     * With no arguments every permission is granted, so needRequestPermission is false and launch
     * lands on MainFragment.
     */
    @Before
    fun grant() = grantPermissions()

    /**
     * Taps the action row on the main screen, selects the tab, and returns the list of the page
     * made for it. Tab 0 is the action list; any other tab is the app list.
     */
    private fun openChoice(activity: MainActivity, tab: Int): RecyclerView {
        activity.click(R.id.action)
        val gesture = activity.shown() as ActionGestureFragment
        gesture.view!!.findViewById<TabLayout>(R.id.tabs).getTabAt(tab)!!.select()
        // Selecting the tab and creating the page run on the main looper, so they must finish
        // before the child fragments are searched.
        idle()
        // first throws if no page of the wanted type was created.
        val page = gesture.childFragmentManager.fragments.first { (if (tab == 0) it is ActionFragment else it is AppFragment) }
        return page.view!!.findViewById(R.id.recyclerView)
    }

    @Test
    fun actionChoiceIsStoredAndShown() {
        val activity = launch().get()
        val rows = openChoice(activity, 0).rows()
        assertEquals(activity.getString(R.string.bixby_action), activity.supportActionBar!!.title)
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // Nothing is stored yet, so ACTION reads 0 and the first row is ticked.
        assertEquals(listOf("Do nothing" to true, "Take screenshot" to false), rows.map { it.name() to it.ticked() })

        // ActionAdapter stores the tapped index, 1, under ACTION and goes back to the main screen.
        rows[1].performClick()
        idle()
        assertEquals(1, Util.getInt(activity, "ACTION", 0))
        assertTrue(activity.shown() is MainFragment)
        assertEquals("Take screenshot", activity.text(R.id.actionValue))
        // The reopened list is a new page, so its tick comes from the stored value.
        assertTrue(openChoice(activity, 0).rows()[1].ticked())
    }

    @Test
    fun appChoiceListsLauncherAppsByNameAndStoresThePick() {
        // The names test the order. A case-insensitive sort gives alpha, Mail, Zebra, while plain
        // string order would put "alpha" last.
        installApp("org.example.zebra", "Zebra")
        installApp("org.example.alpha", "alpha")
        installApp("org.example.mail", "Mail")
        // A stored package should show as the ticked row.
        Util.setData(TestApp.context, "ACTION_APP", "org.example.mail")
        val activity = launch().get()
        val io = ArrayList<Runnable>()
        // Each io task is collected as a Runnable instead of being run, so the loading can be run
        // by hand.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { io.add(it) } }
        val list = openChoice(activity, 1)
        // Later io work runs at once on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        io.forEach { it.run() }
        // The loading has run off the main thread, but its result reaches the list only through
        // the main looper, which has not been idled yet.
        assertEquals("the shown list changes on the main thread only", 0, list.adapter!!.itemCount)
        idle()
        val rows = list.rows()
        assertEquals(listOf("alpha" to false, "Mail" to true, "Zebra" to false), rows.map { it.name() to it.ticked() })

        // After sorting, index 2 is Zebra.
        rows[2].performClick()
        idle()
        // 100 marks an app choice, which RemapService reads as "launch ACTION_APP".
        assertEquals(100, Util.getInt(activity, "ACTION", 0))
        assertEquals("org.example.zebra", Util.getData(activity, "ACTION_APP", ""))
        assertEquals("Zebra", activity.text(R.id.actionValue))
        // 100 matches neither action row's index, so no row is ticked.
        assertTrue("no action row is ticked for an app", openChoice(activity, 0).rows().none { it.ticked() })
    }

    @Test
    fun lockActionAsksAttentionUntilDontShowAgain() {
        val activity = launch().get()
        activity.click(R.id.actionLock)
        // The first tap shows an attention dialog instead of the choice.
        val attention = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.fqa_xiaomi_answer), shadowOf(attention).message)
        attention.findViewById<CheckBox>(R.id.skip).isChecked = true
        attention.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(Util.getBoolean(activity, "NOT_SHOW_AGAIN", false))

        // Confirming the attention dialog opens the list dialog, which is now the latest one.
        val choice = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("Do nothing", "Same as when unlocked"), shadowOf(choice).items.map { it.toString() })
        shadowOf(choice).clickOnItem(1)
        idle()
        assertEquals(1, Util.getActionLock(activity))
        assertEquals("Same as when unlocked", activity.text(R.id.actionLockValue))

        activity.click(R.id.actionLock)
        // NOT_SHOW_AGAIN is stored, so the second tap opens the list dialog straight away; a
        // message dialog would have no items.
        assertNotNull("the list comes at once", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items)
    }
}
