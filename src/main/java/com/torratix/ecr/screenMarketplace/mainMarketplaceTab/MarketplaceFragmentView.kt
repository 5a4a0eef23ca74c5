/*
 * Callbacks the marketplace presenter uses to build the tab list, add the licences tab to it and
 * install the pager adapter.
 */
package com.torratix.ecr.screenMarketplace.mainMarketplaceTab

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.tabScreen.TabScreen

interface MarketplaceFragmentView : BaseView<MarketplaceFragmentPresenter> {

    fun setupVisibleTabs()

    fun addMarketplaceLicencesTabFragment(arrayListOfScreens: ArrayList<TabScreen>)

    fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>)
}
