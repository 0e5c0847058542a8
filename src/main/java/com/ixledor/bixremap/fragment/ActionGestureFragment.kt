/*
 * Hosts a two-tab pager, Actions and Apps, for one Bixby setting named by its FRAGMENT_DATA
 * argument. The title comes from that key, and the pages come from ViewPagerAdapter through the
 * child fragment manager. The tabs and the pager are linked both ways, so swiping and tapping stay
 * in step.
 */
package com.ixledor.bixremap.fragment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import com.ixledor.bixremap.R
import com.ixledor.bixremap.adapter.ViewPagerAdapter
import com.ixledor.bixremap.base.BaseFragment

class ActionGestureFragment : BaseFragment() {

    private fun getTitle(from: String): String {
        // Only ACTION and ACTION_LOCK have titles. Any other key leaves the title empty.
        return when (from) {
            "ACTION" -> getString(R.string.bixby_action)
            "ACTION_LOCK" -> getString(R.string.bixby_action_when_lock)
            else -> ""
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        appManager!!.showBackButton(true)
        appManager!!.updateTitle(getTitle(arguments!!.getString("FRAGMENT_DATA")))

        view.findViewById<TabLayout>(R.id.tabs).addTab(
            view.findViewById<TabLayout>(R.id.tabs).newTab().setText(
                getString(
                    R.string.actions
                )
            )
        )
        view.findViewById<TabLayout>(R.id.tabs).addTab(
            view.findViewById<TabLayout>(R.id.tabs).newTab().setText(
                getString(
                    R.string.apps
                )
            )
        )
        view.findViewById<TabLayout>(R.id.tabs).tabGravity = TabLayout.GRAVITY_FILL

        // Both tabs are added before this point, so the adapter is created with a count of 2.
        view.findViewById<ViewPager>(R.id.pager)!!.adapter =
            ViewPagerAdapter(childFragmentManager, view.findViewById<TabLayout>(R.id.tabs).tabCount)
        // Swiping the pager moves the tab indicator, and the listener below moves the pager when a
        // tab is tapped.
        view.findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(view.findViewById(R.id.tabs))
        )
        view.findViewById<ViewPager>(R.id.pager).currentItem = 0
        view.findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                view.findViewById<ViewPager>(R.id.pager)!!.currentItem = tab.position
            }

        })
    }

    override fun getLayout(): Int {
        return R.layout.fragment_action_gesture
    }
}
