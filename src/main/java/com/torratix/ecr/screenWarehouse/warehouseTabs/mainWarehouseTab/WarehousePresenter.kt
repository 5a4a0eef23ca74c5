/*
 * Fills a caller-owned list with the view's available tabs, then has the view show them.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.mainWarehouseTab

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.views.tabScreen.TabScreen

interface WarehousePresenter : BasePresenter<WarehouseView> {
     fun populateWarehouseMainTabs(arrayListOfScreens: ArrayList<TabScreen>)
}
