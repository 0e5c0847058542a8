/*
 * Builds the pages of the gesture screen's tabs.
 */
package com.ixledor.bixremap.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.ixledor.bixremap.fragment.ActionFragment
import com.ixledor.bixremap.fragment.AppFragment

/**
 * One page a tab: the action list, then the app list.
 */
class ViewPagerAdapter(fragmentManager: FragmentManager, private val numOfTabs: Int) :
    FragmentPagerAdapter(fragmentManager) {

    /**
     * Every position other than 0 gives an AppFragment, so a tab count above two repeats the app
     * list. FragmentPagerAdapter calls this only for a page it has not yet made.
     */
    override fun getItem(position: Int): Fragment = if (position == 0) ActionFragment() else AppFragment()

    override fun getCount() = numOfTabs
}
