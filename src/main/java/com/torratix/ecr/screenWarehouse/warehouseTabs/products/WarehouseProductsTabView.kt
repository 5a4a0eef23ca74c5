/*
 * Implemented by the fragment: it supplies each tab, or null to leave that tab out, and displays
 * the finished list.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.products

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.tabScreen.TabScreen

interface WarehouseProductsTabView : BaseView<WarehouseProductsTabPresenter> {
    val productsTabScreen: TabScreen?
    val productGroupsTabScreen: TabScreen?
    val measuringUnitsTabScreen: TabScreen?
    val actionsTabScreen: TabScreen?
    val warehousesTabScreen: TabScreen?

    fun showTabs(arrayListOfScreens: ArrayList<TabScreen>)
}
