/*
 * Takes one screenshot as a service. onCreate reads the screen size and density, builds a
 * one-frame ImageReader and schedules capture, while onStartCommand stores the permission result
 * those scheduled steps need. After a short delay that result becomes a MediaProjection mirroring
 * the screen into the reader, and a later step grabs a frame, rescheduling both steps when none is
 * ready. The frame is saved as a PNG off the main thread, then sent to the media scanner, shown in
 * a notification, handed to GlobalApplication and previewed, after which the service stops itself.
 */
package com.ixledor.bixremap.capture

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.StrictMode
import android.support.v4.app.NotificationCompat
import android.util.DisplayMetrics
import android.view.WindowManager
import com.ixledor.bixremap.R
import com.ixledor.bixremap.util.Util
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class FloatWindowsService : Service() {
    /**
     * Used by both the notification builder and the channel created on API 26 and above, so the
     * notification lands in that channel.
     */
    val NOTIFICATION_CHANNEL_ID = "10001"
    private var mScreenWidth: Int = 0
    private var mScreenHeight: Int = 0
    private var mScreenDensity: Int = 0
    private var mVirtualDisplay: VirtualDisplay? = null
    private var mMediaProjection: MediaProjection? = null
    private var mImageReader: ImageReader? = null
    /**
     * Without this intent setUpMediaProjection builds nothing, so no virtual display and no frame
     * can exist.
     */
    private var resultData: Intent? = null
    private var mWindowManager: WindowManager? = null
    /**
     * Written by saveTask on an io thread, set to null when the write fails, and read on the main
     * thread once that task's result arrives.
     */
    private var fileImage: File? = null

    private fun getMediaProjectionManager(): MediaProjectionManager {
        return getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        createFloatView()
        createImageReader()
        startCapture()
    }

    /**
     * Android calls this after onCreate; the capture steps posted there run later on a delay and
     * read this value then.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        resultData = intent
        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * Only records display metrics; the ImageReader and the virtual display both take their size
     * from these values, so this must run first.
     */
    private fun createFloatView() {
        mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        mWindowManager!!.defaultDisplay.getMetrics(metrics)
        mScreenDensity = metrics.densityDpi
        mScreenWidth = metrics.widthPixels
        mScreenHeight = metrics.heightPixels
    }

    /**
     * Both steps run on the main thread; the 30 ms gap leaves the new virtual display time to put
     * a frame into the reader before captureScreenShot asks for one.
     */
    private fun startCapture() {
        Handler().apply {
            this.postDelayed({
                startVirtual()
            }, 120L)
            this.postDelayed({
                captureScreenShot()
            }, 150L)
        }
    }

    private fun createImageReader() {
        // Holds at most one frame, in RGBA_8888, the byte layout saveTask copies straight into an
        // ARGB_8888 bitmap.
        mImageReader = ImageReader.newInstance(mScreenWidth, mScreenHeight, PixelFormat.RGBA_8888, 1)
    }

    /**
     * Retries reuse the existing projection; virtualDisplay does nothing if the projection is
     * still null because no result intent has arrived.
     */
    fun startVirtual() {
        if (mMediaProjection != null) {
            virtualDisplay()
        }else{
            setUpMediaProjection()
            virtualDisplay()
        }
    }

    fun setUpMediaProjection() {
        if (resultData != null) {
            val mediaProjectionManager = getMediaProjectionManager()
            mMediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, resultData!!)
        }
    }

    private fun virtualDisplay() {
        if (mMediaProjection != null) {
            // A retry replaces the display, so the earlier one is released first.
            stopVirtual()
            // AUTO_MIRROR makes the display copy the default screen into the reader's surface at
            // the recorded size and density.
            mVirtualDisplay = mMediaProjection!!.createVirtualDisplay("screen-mirror",
                    mScreenWidth, mScreenHeight, mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mImageReader!!.surface, null, null)
        }
    }


    @SuppressLint("CheckResult")
    private fun captureScreenShot() {
        if (mImageReader == null) return
        // acquireLatestImage gives null when no frame has arrived yet; that case reruns
        // startCapture, which rebuilds the display after 120 ms and tries again at 150 ms.
        val image = mImageReader!!.acquireLatestImage()
        if (image == null) {
            startCapture()
        } else {
            // Encoding and writing happen on an io thread; the result comes back on the main
            // thread, where the broadcast, notification and activity start are issued.
            Observable.fromCallable {
                saveTask(image)
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A null bitmap means the file write failed, so only the stopSelf call
                        // below runs.
                        if (it != null) {
                            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                            showNotification(fileImage!!.absolutePath)
                            intent.data = Uri.fromFile(fileImage)
                            sendBroadcast(intent)
                            val globalApplication = application as GlobalApplication
                            globalApplication.setScreenCaptureBitmap(it)
                            val previewIntent = Intent(applicationContext, PreviewPictureActivity::class.java)
                            // NEW_TASK is required to start an activity from a service context;
                            // CLEAR_TASK clears that activity's existing task first.
                            previewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(previewIntent)
                        }
                        // The service stops after handling a frame, on success or error, so each
                        // capture needs a fresh start.
                        this.stopSelf()
                    }, {
                        Util.log(it.message.toString())
                        this.stopSelf()
                    })
        }
    }

    private fun saveTask(image: Image): Bitmap? {
        var fos: FileOutputStream? = null
        var bitmap: Bitmap? = null
        val width = image.width
        val height = image.height
        val planes = image.planes
        val buffer = planes[0].buffer
        val pixelStride = planes[0].pixelStride
        val rowStride = planes[0].rowStride
        // Rows can be wider than the image: with width 1080, pixelStride 4 and rowStride 4352,
        // rowPadding is 32 bytes and bmpWidth 1088, so the whole buffer fits the bitmap.
        val rowPadding = rowStride - pixelStride * width
        val bmpWidth = width + rowPadding / pixelStride
        bitmap = Bitmap.createBitmap(bmpWidth, height, Bitmap.Config.ARGB_8888)
        bitmap!!.copyPixelsFromBuffer(buffer)
        // Cropping back to width drops the padding columns.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height)
        // Closing returns the reader's only slot once the pixels are copied.
        image.close()
        if (bitmap != null) {
            try {
                fileImage = File(FileUtil.getScreenShotsName(applicationContext))
                if (!fileImage!!.exists()) {
                    fileImage!!.createNewFile()
                }
                fos = FileOutputStream(fileImage)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                // Nulling fileImage on failure is what makes this method return null and skip the
                // success branch.
                fileImage = null
            } catch (e: IOException) {
                e.printStackTrace()
                fileImage = null
            } finally {
                fos?.close()
            }
        }
        return if (fileImage != null) bitmap else null
    }

    private fun showNotification(url: String) {
        // Reads the saved PNG back from disk for the large icon and big picture.
        val bitmap = BitmapFactory.decodeFile(url)

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.fromFile(File(url)), "image/*")
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        val pIntent = PendingIntent.getActivity(this, 0, intent, 0)

        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentText(getString(R.string.tap_to_view))
                .setLargeIcon(bitmap)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
        val style = NotificationCompat.BigPictureStyle(builder)
        style.bigLargeIcon(bitmap)
        style.bigPicture(bitmap)
        style.setBigContentTitle(getString(R.string.screenshot_capture))

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Android API 26 and above needs a NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not add a second one.
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.screenshot_capture), NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            nm.createNotificationChannel(notificationChannel)
        }

        // Fixed id 1 means a newer screenshot notification replaces an older one still shown.
        nm.notify(1, style.build())
    }

    private fun tearDownMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection?.stop()
            mMediaProjection = null
        }
    }

    private fun stopVirtual() {
        if (null == mVirtualDisplay) {
            return
        }
        mVirtualDisplay?.release()
        mVirtualDisplay = null
    }

    override fun onDestroy() {
        // The display is released before the projection and the reader, so nothing still writes
        // into the reader's surface when it closes.
        stopVirtual()
        tearDownMediaProjection()
        mImageReader?.close()
        mImageReader = null
        Util.log("onDestroy")
        super.onDestroy()
    }

}
