/*
 * Robolectric tests that drive MainActivity through its secondary screens: the language choice,
 * About, FAQ, feedback and review, and the premium upgrade. Every test starts with all three
 * permissions granted and a launched activity. Menu items are pressed through the activity shadow
 * and buttons through TestApp.click, and the main looper is drained after each step so fragment
 * changes and posted work finish before anything is asserted. Started activities are read back, in
 * order, from the shadow's queue of started intents.
 */
package com.ixledor.bixremap

import android.content.Intent
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import com.android.billingclient.api.BillingClient
import com.ixledor.bixremap.TestApp.click
import com.ixledor.bixremap.TestApp.grantPermissions
import com.ixledor.bixremap.TestApp.idle
import com.ixledor.bixremap.TestApp.launch
import com.ixledor.bixremap.TestApp.name
import com.ixledor.bixremap.TestApp.rows
import com.ixledor.bixremap.TestApp.shown
import com.ixledor.bixremap.TestApp.text
import com.ixledor.bixremap.TestApp.ticked
import com.ixledor.bixremap.fragment.FaqFragment
import com.ixledor.bixremap.fragment.MainFragment
import com.ixledor.bixremap.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Runs before each test with the default arguments, so usage, accessibility and overlay are
     * all granted.
     */
    @Before
    fun grant() = grantPermissions()

    /**
     * Drains the looper after the click so that the fragment the item opens is already in place
     * when shown() is read.
     */
    private fun MainActivity.menu(id: Int) {
        shadowOf(this).clickMenuItem(id)
        idle()
    }

    /**
     * Pairs each click with the next queued started intent, so index i of the result belongs to
     * ids[i] only when each click starts exactly one activity.
     */
    private fun MainActivity.started(vararg ids: Int) = ids.map { click(it); shadowOf(this).nextStartedActivity }

    @Test
    fun languageSwitchRestartsTheAppInThatLanguage() {
        val activity = launch().get()
        activity.menu(R.id.language)
        assertEquals("Language", activity.supportActionBar!!.title)
        // The list is laid out at a fixed size first; without that step the RecyclerView has no
        // child rows to read.
        val rows = activity.shown().view!!.findViewById<RecyclerView>(R.id.recyclerView).rows()
        // English is listed first and ticked, and Español second and unticked.
        assertEquals(listOf("English" to true, "Español" to false), rows.map { it.name() to it.ticked() })

        // Ticks the second row, which is Español, and then Update applies the choice: the language
        // "es" is saved and the activity finishes.
        rows[1].performClick()
        activity.click(R.id.update)
        assertEquals("es", Util.getLanguage(activity))
        assertTrue(activity.isFinishing)
        // Builds the new activity from the intent the old one started, so the restart path is
        // exercised and its strings come out in Spanish.
        val restarted = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idle()
        assertEquals("La reasignación está desactivada", restarted.text(R.id.enable_value))
        assertEquals("Tienes la versión premium", restarted.getString(R.string.premium_version))
    }

    @Test
    fun aboutShowsTheVersionAndStartsItsPages() {
        val activity = launch().get()
        activity.menu(R.id.about)
        assertEquals("About", activity.supportActionBar!!.title)
        assertEquals("Version 1.0.4", activity.text(R.id.version))
        // The four clicks run in this order, and the four expected actions follow the same order.
        val started = activity.started(R.id.policy, R.id.feedback, R.id.share, R.id.app_info)
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_CHOOSER, Settings.ACTION_APPLICATION_DETAILS_SETTINGS), started.map { it.action })
        // Share is wrapped in a chooser, so the text that holds the package id sits on the inner
        // intent stored under EXTRA_INTENT.
        assertTrue(started[2].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=com.ixledor.bixremap"))
        assertEquals("package:com.ixledor.bixremap", started[3].dataString)
    }

    @Test
    fun faqShowsAnswersAndGoesBackUp() {
        val activity = launch().get()
        activity.click(R.id.faq)
        assertTrue(activity.shown() is FaqFragment)
        assertEquals("FAQ", activity.supportActionBar!!.title)
        val answer = arrayListOf<View>()
        // The text search ignores case; exactly one view must show the answer.
        activity.shown().view!!.findViewsWithText(answer, activity.getString(R.string.fqa_xiaomi_answer), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, answer.size)
        // The home item is the Up arrow, and pressing it returns to the main screen.
        activity.menu(android.R.id.home)
        assertTrue(activity.shown() is MainFragment)
    }

    @Test
    fun feedbackAndReviewOpenMailAndStore() {
        val started = launch().get().started(R.id.feedback, R.id.review)
        assertEquals(Intent.ACTION_SENDTO, started[0].action)
        assertTrue(started[0].dataString!!.startsWith("mailto:"))
        assertEquals("market://details?id=com.ixledor.bixremap", started[1].dataString)
    }

    @Test
    fun upgradeIsRefusedUnpaidAndKeptOncePaid() {
        val controller = launch()
        val activity = controller.get()
        // The BillingClient in this build answers each purchase with paid, which is false here, so
        // the purchase is refused.
        activity.click(R.id.upgrade)
        assertEquals(activity.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(Util.isPremium(activity))

        // paid lives in a companion object that every test shares, so it is reset in finally even
        // when the click throws.
        BillingClient.paid = true
        try {
            activity.click(R.id.upgrade)
        } finally {
            BillingClient.paid = false
        }
        assertTrue(Util.isPremium(activity))
        // paid is false again here, yet a third click after pause and resume must still report
        // premium, so the saved premium state decides the result.
        controller.pause().resume()
        activity.click(R.id.upgrade)
        assertEquals(activity.getString(R.string.premium_version), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.premium_version), activity.text(R.id.upgrade_sum))
    }
}
