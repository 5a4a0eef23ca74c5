/*
 * Contract for the presenter that builds the warehouse tab list and passes it to its view.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.products

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.views.tabScreen.TabScreen

interface WarehouseProductsTabPresenter : BasePresenter<WarehouseProductsTabView> {
    fun populateTabScreens(arrayListOfScreens: ArrayList<TabScreen>)
}
