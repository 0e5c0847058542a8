/*
 * Wraps one private SharedPreferences file in typed getters and setters. Their plain string keys
 * (ENABLE, ACTION, ACTION_LOCK, PREMIUM, LANGUAGE) are shared by the screens and the remap
 * service. The permission checks read app ops, the secure accessibility setting and the overlay
 * setting, and MainActivity needs all three to skip the welcome screen. Every helper asserts its
 * context non-null with !!, and the intent helpers all go through start.
 */
package com.ixledor.bixremap.util

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.util.Log
import com.ixledor.bixremap.R
import com.ixledor.bixremap.service.RemapService
import java.util.Locale

/**
 * Preferences, permission checks and the intents the screens start.
 */
object Util {
    private const val PREFERENCES = "bixremap"
    private const val DEVELOPER_EMAIL = "ixledor.dev@gmail.com"
    private const val PRIVACY_POLICY = "https://ixledor.github.io/bixremap/privacy-policy.html"

    /**
     * The preferences are fetched again on each call, and a null context fails at the !!.
     */
    private fun preferences(context: Context?) = context!!.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun getBoolean(context: Context?, key: String, def: Boolean) = preferences(context).getBoolean(key, def)

    /**
     * apply updates the in-memory values at once and writes to disk later, so a read straight
     * after a set sees the new value.
     */
    fun setBoolean(context: Context?, key: String, value: Boolean) = preferences(context).edit().putBoolean(key, value).apply()

    fun getInt(context: Context?, key: String, def: Int) = preferences(context).getInt(key, def)

    fun setInt(context: Context?, key: String, value: Int) = preferences(context).edit().putInt(key, value).apply()

    /**
     * A missing key yields def, so the result is non-null whenever the stored value is a string.
     */
    fun getData(context: Context?, key: String, def: String): String = preferences(context).getString(key, def)!!

    fun setData(context: Context?, key: String, value: String) = preferences(context).edit().putString(key, value).apply()

    fun isEnable(context: Context?) = getBoolean(context, "ENABLE", false)

    /**
     * RemapService reads 0, the default, as doing nothing while the screen is locked.
     */
    fun getActionLock(context: Context?) = getInt(context, "ACTION_LOCK", 0)

    fun isPremium(context: Context?) = getBoolean(context, "PREMIUM", false)

    /**
     * Packs one string as the arguments that showFragment hands to the next fragment.
     */
    fun getBundle(data: String) = Bundle().apply { putString("FRAGMENT_DATA", data) }

    fun log(message: String) {
        Log.d("BixRemap", message)
    }

    fun sendBroadcast(context: Context?, action: String) {
        // setPackage limits delivery to receivers in this app, for example the "ACTION_ENABLE"
        // broadcast the main screen sends.
        context!!.sendBroadcast(Intent(action).setPackage(context.packageName))
    }

    fun hasUsagePermission(context: Context?): Boolean {
        val appOps = context!!.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Any mode other than MODE_ALLOWED, MODE_DEFAULT included, counts as not granted.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
    }

    fun canDrawOverlays(context: Context?) = Settings.canDrawOverlays(context)

    /**
     * True when the user has turned on this app's accessibility service.
     */
    fun isServiceRunning(context: Context?): Boolean {
        // flattenToString gives the "package/class" form that the secure setting lists.
        val service = ComponentName(context!!, RemapService::class.java).flattenToString()
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // The setting is a colon-separated list such as "a/b:c/d"; a null setting, where no
        // service was ever enabled, counts as off.
        return enabled != null && enabled.split(':').contains(service)
    }

    /**
     * ACTION_DELETE on this app's package URI opens the system uninstall prompt for it.
     */
    fun uninstall(context: Context?) = start(context, Intent(Intent.ACTION_DELETE, packageUri(context)))

    /**
     * The saved language, or the device's until one is saved.
     */
    fun getLanguage(context: Context?) = getData(context, "LANGUAGE", Locale.getDefault().language)

    /**
     * Saves the language and applies it to the resources of the context.
     */
    fun setLocale(context: Context?, language: String) {
        setData(context, "LANGUAGE", language)
        val locale = Locale(language)
        // Changing the default locale also makes getLanguage's fallback follow the new language.
        Locale.setDefault(locale)
        val configuration = Configuration(context!!.resources.configuration)
        configuration.setLocale(locale)
        // Only this context's resources change, and activities already created keep their strings,
        // which is why restartApp relaunches the task.
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }

    /**
     * A mailto URI with ACTION_SENDTO limits the handlers to email apps; the app name fills in the
     * subject.
     */
    fun sendEmail(context: Context?) = start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$DEVELOPER_EMAIL"))
        .putExtra(Intent.EXTRA_SUBJECT, context!!.getString(R.string.app_name)))

    fun viewMarket(context: Context?) = start(context, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context!!.packageName)))

    fun viewPrivacy(context: Context?) = start(context, Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY)))

    /**
     * The chooser has no title, so the platform's default title is shown.
     */
    fun share(context: Context?) = start(context, Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, context!!.getString(R.string.share_text)), null))

    fun viewAppInfo(context: Context?) = start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))

    private fun packageUri(context: Context?) = Uri.parse("package:" + context!!.packageName)

    private fun start(context: Context?, intent: Intent) = context!!.startActivity(intent)
}
