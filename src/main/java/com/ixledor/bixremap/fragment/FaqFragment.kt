/*
 * Shows the FAQ layout. onResume sets the title and back button each time the fragment returns to
 * the front, and onActivityCreated does nothing beyond the base class.
 */
package com.ixledor.bixremap.fragment

import android.os.Bundle
import com.ixledor.bixremap.R
import com.ixledor.bixremap.base.BaseFragment

class FaqFragment : BaseFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun getLayout(): Int {
        return R.layout.fragment_fqa
    }

    override fun onResume() {
        super.onResume()
        appManager!!.updateTitle(getString(R.string.faq))
        appManager!!.showBackButton(true)
    }
}
