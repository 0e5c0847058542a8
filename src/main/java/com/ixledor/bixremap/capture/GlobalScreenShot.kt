package com.ixledor.bixremap.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Build
import android.view.WindowManager
import android.widget.ImageView

/**
 * Shows a capture over the screen, shrinking and fading out, as the sign that it was taken. The
 * file is saved before, by FloatWindowsService.
 */
class GlobalScreenShot(private val context: Context) {

    interface onScreenShotListener {
        fun onStartShot()
        fun onFinishShot(success: Boolean)
    }

    fun takeScreenshot(bitmap: Bitmap, listener: onScreenShotListener, statusBarVisible: Boolean, navBarVisible: Boolean) {
        listener.onStartShot()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view = ImageView(context)
        view.setImageBitmap(bitmap)
        var flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        // The capture holds the whole display: it is laid out over the bars that were visible in it.
        if (statusBarVisible || navBarVisible) flags = flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            type, flags, PixelFormat.TRANSLUCENT)
        try {
            windowManager.addView(view, params)
        } catch (e: WindowManager.BadTokenException) {
            // Without "draw over other apps" the overlay cannot be shown.
            listener.onFinishShot(false)
            return
        }
        view.animate().scaleX(0.5f).scaleY(0.5f).alpha(0f).setDuration(600L).withEndAction {
            windowManager.removeView(view)
            listener.onFinishShot(true)
        }.start()
    }
}
