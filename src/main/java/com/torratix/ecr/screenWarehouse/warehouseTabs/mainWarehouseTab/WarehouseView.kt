/*
 * The fragment implements this: each getter returns a tab screen, or null to leave that tab out,
 * and showTabs displays the list that results.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.mainWarehouseTab

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.tabScreen.TabScreen

interface WarehouseView : BaseView<WarehousePresenter> {
    fun getWarehouseProductsTabScreen(): TabScreen?
    fun getWarehouseOperationsTabScreen(): TabScreen?
    fun showTabs(arrayListOfScreens: ArrayList<TabScreen>?)
}
