/*
 * Hosts every screen as a fragment in the content view and answers the AppManager calls the
 * fragments make. onCreate applies any saved language, then on a fresh start shows the welcome
 * screen while a permission is missing and the main screen otherwise. Menu items and the up button
 * route through showFragment or back navigation. upgrade records a paid purchase in preferences,
 * and restartApp relaunches the task so the next onCreate applies the saved language.
 */
package com.ixledor.bixremap

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.ixledor.bixremap.fragment.AboutFragment
import com.ixledor.bixremap.fragment.ActionGestureFragment
import com.ixledor.bixremap.fragment.FaqFragment
import com.ixledor.bixremap.fragment.LanguageFragment
import com.ixledor.bixremap.fragment.MainFragment
import com.ixledor.bixremap.fragment.WelcomeFragment
import com.ixledor.bixremap.util.Util

class MainActivity : AppCompatActivity(), AppManager {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Until a language is saved, the app follows the device's.
        val language = Util.getData(this, "LANGUAGE", "")
        if (language.isNotEmpty()) Util.setLocale(this, language)
        // Runs after setLocale, so fragments restored here load their strings from the updated
        // configuration.
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            // Both tags hold "ROOT", so the first screen never sits on a back stack and back from
            // it leaves the activity.
            showFragment(if (needRequestPermission()) "WELCOME_TAG_ROOT" else "MAIN_TAG_ROOT", null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    // The uninstall item is left to MainFragment, the only screen that shows it.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow acts as system back: it pops the last pushed screen, or leaves the
            // activity when nothing was pushed.
            android.R.id.home -> onBackPressed()
            R.id.language -> showFragment("LANGUAGE_TAG", null)
            R.id.about -> showFragment("ABOUT_TAG", null)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun showActionBar(show: Boolean) {
        if (show) supportActionBar?.show() else supportActionBar?.hide()
    }

    override fun showBackButton(show: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(show)
    }

    override fun updateTitle(title: String) {
        supportActionBar?.title = title
    }

    override fun showFragment(tag: String, bundle: Bundle?) {
        // Any tag not listed, "ABOUT_TAG" included, falls to the else branch and builds
        // AboutFragment, so a misspelled tag also opens About.
        val fragment = when (tag) {
            "WELCOME_TAG_ROOT" -> WelcomeFragment()
            "MAIN_TAG_ROOT" -> MainFragment()
            "GESTURE_IMP_TAG" -> ActionGestureFragment()
            "FAQ_TAG" -> FaqFragment()
            "LANGUAGE_TAG" -> LanguageFragment()
            else -> AboutFragment()
        }
        // A null bundle leaves the fragment without arguments.
        fragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment, tag)
        // A substring test: "MAIN_TAG_ROOT" clears the stack, while "FAQ_TAG" is pushed under its
        // own name so back returns to the screen below it.
        if (tag.contains("ROOT")) {
            // The pop is queued before commit, so every pushed entry is removed before the new
            // root replaces the content.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            transaction.addToBackStack(tag)
        }
        transaction.commit()
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // A paid answer stores the premium flag that Util.isPremium reads.
    override fun upgrade() {
        // A failed purchase leaves the flag as it was, so an earlier purchase is kept.
        BillingClient(this).purchase("premium") { paid ->
            if (paid) Util.setBoolean(this, "PREMIUM", true)
            showToast(getString(if (paid) R.string.premium_version else R.string.purchase_failed))
        }
    }

    /**
     * The checks stop at the first missing permission; any one missing is enough to return true.
     */
    override fun needRequestPermission(): Boolean =
        !Util.hasUsagePermission(this) || !Util.isServiceRunning(this) || !Util.canDrawOverlays(this)

    // The new activity applies the saved language in onCreate.
    override fun restartApp() {
        // CLEAR_TASK with NEW_TASK drops every activity in the task, this one and its fragment
        // stack included, so the app restarts at the screen onCreate picks.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
