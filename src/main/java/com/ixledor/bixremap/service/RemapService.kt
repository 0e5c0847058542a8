package com.ixledor.bixremap.service

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.ixledor.bixremap.capture.ScreenCaptureActivity
import com.ixledor.bixremap.util.Util

/**
 * The Bixby key opens a Bixby window; while remapping is on, this closes it and runs the chosen
 * action instead.
 */
class RemapService : AccessibilityService() {

    private val bixbyPackages = listOf("com.samsung.android.app.spage", "com.samsung.android.bixby.agent")

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
            event.packageName?.toString() !in bixbyPackages || !Util.isEnable(this)) return

        performGlobalAction(GLOBAL_ACTION_BACK)
        val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // listLockActions: 0 does nothing, 1 does as when unlocked.
        if (keyguard.isKeyguardLocked && Util.getActionLock(this) == 0) return

        // ACTION is an index of listActions (0 nothing, 1 screenshot), or 100 for the app ACTION_APP.
        val intent = when (Util.getInt(this, "ACTION", 0)) {
            100 -> packageManager.getLaunchIntentForPackage(Util.getData(this, "ACTION_APP", ""))
            1 -> Intent(this, ScreenCaptureActivity::class.java)
            else -> null
        }
        intent?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    override fun onInterrupt() {
    }
}
