/*
 * Shows a screen capture held by GlobalApplication in a hidden image view and passes the bitmap to
 * GlobalScreenShot, with this activity as its listener. The activity ends only when that helper
 * calls onFinishShot, which removes the task whether or not the shot succeeded.
 */
package com.ixledor.bixremap.capture

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import android.support.v4.app.FragmentActivity
import com.ixledor.bixremap.R

/**
 * Saves the captured screenshot and closes itself once saving is finished
 */
class PreviewPictureActivity : FragmentActivity(), GlobalScreenShot.onScreenShotListener {
    private var mPreviewImageView: ImageView? = null

    override fun onFinishShot(success: Boolean) {
        finishAndRemoveTask()
    }

    override fun onStartShot() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_layout)
        mPreviewImageView = findViewById(R.id.preview_image)

        val globalScreenShot = GlobalScreenShot(applicationContext)

        val bitmap = (application as GlobalApplication).getScreenCaptureBitmap()

        mPreviewImageView!!.setImageBitmap(bitmap)
        // The bitmap is set on the view, but the view is hidden, so nothing is shown on screen.
        mPreviewImageView!!.visibility = View.GONE
        if (bitmap != null) {
            globalScreenShot.takeScreenshot(bitmap, this, true, true)
        }

        Toast.makeText(this, this.getString(R.string.saved_in), Toast.LENGTH_SHORT).show()


    }
}
