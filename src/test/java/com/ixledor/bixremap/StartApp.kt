package com.ixledor.bixremap

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixledor.bixremap.TestApp.grantPermissions
import com.ixledor.bixremap.TestApp.launch
import com.ixledor.bixremap.TestApp.shown
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start, not a test: launches MainActivity as the launcher does and prints the screen
 * it shows. `mvn -B -q test -Dtest=StartApp` starts with no permission, `-Dgrant=all` with all three.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        if (System.getProperty("grant") == "all") grantPermissions()
        val activity = launch().get()
        val bar = activity.supportActionBar!!
        println(if (bar.isShowing) "== ${bar.title} ==" else "== (no action bar) ==")
        printTexts(activity.shown().view!!)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
