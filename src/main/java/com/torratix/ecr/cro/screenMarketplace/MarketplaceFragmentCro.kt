/*
 * Replaces the marketplace licences tab so that it opens the Cro authentication screen first.
 */
package com.torratix.ecr.cro.screenMarketplace

import com.torratix.ecr.R
import com.torratix.ecr.cro.screenMarketplace.faAuth.FAAuthFragmentCro
import com.torratix.ecr.screenMarketplace.mainMarketplaceTab.MarketplaceFragment
import com.torratix.ecr.views.tabScreen.TabScreen

import java.util.ArrayList

class MarketplaceFragmentCro : MarketplaceFragment() {

    /**
     * Appends, so the licences tab follows any screens already in the list; "licences" is its tag.
     */
    override fun addMarketplaceLicencesTabFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        arrayListOfScreens.add(TabScreen(FAAuthFragmentCro(), getString(R.string.marketplace_tab_licences), "licences"))
    }
}
