package com.ixledor.bixremap

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.Image
import android.media.ImageReader
import android.os.Environment
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import com.ixledor.bixremap.TestApp.installApp
import com.ixledor.bixremap.capture.FloatWindowsService
import com.ixledor.bixremap.capture.PreviewPictureActivity
import com.ixledor.bixremap.capture.ScreenCaptureActivity
import com.ixledor.bixremap.service.RemapService
import com.ixledor.bixremap.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RemapTest {
    private val context = TestApp.context
    /**
     * JUnit builds a new test instance per test, so each test gets its own service.
     */
    private val service = Robolectric.setupService(RemapService::class.java)

    /**
     * Sends one window-state event as if a window of packageName opened, and returns the activity
     * it started, or null.
     */
    private fun openWindow(packageName: String = "com.samsung.android.bixby.agent"): Intent? {
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).also { it.packageName = packageName })
        return shadowOf(service).nextStartedActivity
    }

    @Test
    fun bixbyKeyRunsTheChosenAction() {
        installApp("org.example.mail", "Mail")
        Util.setBoolean(context, "ENABLE", true)
        Util.setInt(context, "ACTION", 100)
        Util.setData(context, "ACTION_APP", "org.example.mail")
        assertEquals("org.example.mail", openWindow()!!.component!!.packageName)
        // The window is closed with a single back action before the app starts.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)

        Util.setInt(context, "ACTION", 1)
        assertEquals(ScreenCaptureActivity::class.java.name, openWindow("com.samsung.android.app.spage")!!.component!!.className)
        Util.setInt(context, "ACTION", 0)
        // ACTION 0 starts nothing, yet the window is still closed: three events give three back
        // actions.
        assertNull(openWindow())
        assertEquals("the key is still blocked", 3, shadowOf(service).globalActionsPerformed.size)
    }

    @Test
    fun bixbyKeyIsLeftAloneWhenOffOrOnTheLockScreenAsChosen() {
        Util.setInt(context, "ACTION", 1)
        // Remapping is off, so the event is ignored even with a screenshot chosen.
        assertNull(openWindow())
        Util.setBoolean(context, "ENABLE", true)
        assertNull(openWindow("com.android.settings"))
        // A package outside the list is never closed.
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())

        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Locked, with ACTION_LOCK at its default 0, the window is closed but nothing starts.
        assertNull(openWindow())
        Util.setInt(context, "ACTION_LOCK", 1)
        // With ACTION_LOCK 1 the locked screen runs the same action as when unlocked.
        assertEquals(ScreenCaptureActivity::class.java.name, openWindow()!!.component!!.className)
    }

    @Test
    @Config(shadows = [ShadowScreenFrame::class])
    fun screenshotIsSavedNotifiedAndPreviewed() {
        val cancelled = Robolectric.buildActivity(ScreenCaptureActivity::class.java).setup().get()
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
        // A cancelled capture result finishes the activity without starting the service.
        assertNull(shadowOf(cancelled).nextStartedService)

        val capture = Robolectric.buildActivity(ScreenCaptureActivity::class.java).setup().get()
        shadowOf(capture).receiveResult(shadowOf(capture).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertTrue(capture.isFinishing)
        // The service is started with the very intent the activity sent, with flags 0 and start id
        // 1.
        val floatWindows = Robolectric.buildService(FloatWindowsService::class.java, shadowOf(capture).nextStartedService).create().startCommand(0, 1).get()

        // The device's part: a frame of the screen arrives on the service's ImageReader surface.
        val reader = FloatWindowsService::class.java.getDeclaredField("mImageReader").also { it.isAccessible = true }.get(floatWindows) as ImageReader
        // Posting an empty canvas queues one frame on the reader, and the shadow fills it with
        // pixels.
        reader.surface.unlockCanvasAndPost(reader.surface.lockCanvas(null))
        // Moves the main looper's clock 200 ms ahead, running the frame callback and anything
        // posted with a delay up to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

        // single fails unless exactly one file was saved in the folder that
        // FileUtil.getScreenShotsName uses.
        val png = BitmapFactory.decodeFile(File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Screenshots").listFiles()!!.single().path)
        // The frame's rows are padded, so a PNG of reader width whose last column is grey shows
        // the padding was dropped. For example, a reader 100 pixels wide has rows of 432 bytes,
        // and the PNG must still be 100 pixels wide.
        assertEquals(listOf(reader.width, reader.height, Color.GRAY), listOf(png.width, png.height, png.getPixel(png.width - 1, 0)))
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(context.getString(R.string.tap_to_view), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The service stops itself once the file is saved and the notification posted.
        assertTrue(shadowOf(floatWindows).isStoppedBySelf)

        val preview = shadowOf(floatWindows).nextStartedActivity
        val activity = Robolectric.buildActivity(PreviewPictureActivity::class.java, preview).setup().get()
        assertEquals(context.getString(R.string.saved_in), ShadowToast.getTextOfLatestToast())
        // One second is enough for the preview activity to finish by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
    }
}

/**
 * Test stand-in for the screen behind MediaProjection: a frame posted to an ImageReader surface
 * reads as solid grey RGBA_8888 pixels, in rows padded as a display's may be.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowScreenFrame : ShadowImageReader.ShadowSurfaceImage() {
    /**
     * Robolectric injects the SurfaceImage this shadow stands behind, so its width and height are
     * known.
     */
    @RealObject
    private lateinit var image: Image

    @Implementation
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Array<Any> {
        // Each row holds 8 pixels more than the image, at 4 bytes each: width 100 gives 432 bytes
        // a row.
        val rowStride = (image.width + 8) * 4
        val buffer = ByteBuffer.allocateDirect(rowStride * image.height)
        // Pixel (x, y) starts at y * rowStride + x * 4. ByteBuffer writes ints big-endian by
        // default, and the padding bytes keep the zeros of a new buffer.
        for (y in 0 until image.height) for (x in 0 until image.width) buffer.putInt(y * rowStride + x * 4, 0x888888FF.toInt())
        // The plane class is hidden, so it is found by name and its constructor is opened through
        // reflection.
        val plane = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val planes = java.lang.reflect.Array.newInstance(plane, 1) as Array<Any>
        // The four-argument constructor takes the frame, the padded row stride, 4 bytes per pixel
        // and the buffer.
        planes[0] = plane.declaredConstructors.first { it.parameterCount == 4 }.also { it.isAccessible = true }.newInstance(image, rowStride, 4, buffer)
        return planes
    }
}
