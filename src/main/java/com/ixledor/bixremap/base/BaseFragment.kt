/*
 * Base for fragments that name a layout through getLayout: onCreateView inflates it once and
 * returns that same view on every later call, onCreate turns on options-menu callbacks and takes
 * the host activity as an AppManager, and requireView throws when no view exists.
 */
package com.ixledor.bixremap.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import com.ixledor.bixremap.AppManager
import com.ixledor.bixremap.R

/**
 * Fragment base
 */
abstract class BaseFragment : Fragment() {

    var appManager: AppManager? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        // The nullable cast lets a missing activity give null, but a host that is not an
        // AppManager throws ClassCastException.
        this.appManager = activity as AppManager?
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)

        // The uninstall item is only shown for fragments tagged as a main root
        menu!!.findItem(R.id.uninstall).isVisible = !tag.isNullOrEmpty() && tag!!.contains("MAIN_TAG_ROOT")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (viewLayout == null) {
            viewLayout = inflater.inflate(getLayout(), container, false)
        }
        return viewLayout
    }

    abstract fun getLayout(): Int

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    private var viewLayout: View? = null
}
