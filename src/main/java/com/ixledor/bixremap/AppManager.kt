package com.ixledor.bixremap

import android.os.Bundle

/**
 * What the fragments ask of the activity that hosts them.
 */
interface AppManager {
    fun showActionBar(show: Boolean)
    fun showBackButton(show: Boolean)
    fun updateTitle(title: String)

    /**
     * Tags holding "ROOT" replace the whole back stack; the others are pushed on it. The bundle
     * becomes the fragment's arguments.
     */
    fun showFragment(tag: String, bundle: Bundle?)
    fun showToast(message: String)
    fun upgrade()

    /**
     * True while usage access, the accessibility service or drawing over other apps is missing.
     */
    fun needRequestPermission(): Boolean
    fun restartApp()
}
