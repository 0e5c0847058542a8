/*
 * Keeps the latest captured screenshot bitmap on the application object, where the capture service
 * stores it for other components.
 */
package com.ixledor.bixremap.capture

import android.app.Application
import android.graphics.Bitmap

class GlobalApplication : Application() {

    private var mScreenCaptureBitmap: Bitmap? = null

    override fun onCreate() {
        super.onCreate()
    }

    fun getScreenCaptureBitmap(): Bitmap? {
        return mScreenCaptureBitmap
    }

    fun setScreenCaptureBitmap(screenCaptureBitmap: Bitmap) {
        this.mScreenCaptureBitmap = screenCaptureBitmap
    }
}
