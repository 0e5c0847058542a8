package com.ixledor.bixremap.capture

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtil {

    /**
     * A new PNG path named by date and time, in the app's own pictures folder, which needs no
     * storage permission. The folder is created when missing.
     */
    fun getScreenShotsName(context: Context): String {
        val folder = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Screenshots")
        folder.mkdirs()
        val date = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())
        return File(folder, "Screenshot_$date.png").absolutePath
    }
}
