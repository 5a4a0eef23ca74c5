/*
 * Feeds a ViewPager2 from a list of TabScreen entries, one page per entry. Each page is the
 * fragment stored in its entry, not a new one.
 */
package com.torratix.ecr.views.tabScreen

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class TabScreenAdapter(fragment: Fragment, val tabScreens: ArrayList<TabScreen>) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int {
        return tabScreens.size
    }

    override fun createFragment(position: Int): Fragment {
        return tabScreens[position].fragment
    }

    /**
     * Linear scan that returns the index and entry of the first tab whose identifier equals the
     * argument, or null when none does.
     */
    fun findTab(identifier: String): Pair<Int, TabScreen>? {
        tabScreens.forEachIndexed { idx, screen ->
            if(screen.identifier == identifier) {
                return Pair(idx, screen)
            }
        }

        return null
    }

}
