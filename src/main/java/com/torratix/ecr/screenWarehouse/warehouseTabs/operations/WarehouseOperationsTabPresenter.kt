/*
 * Contract for filling the warehouse tab list and returning it to the view.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.operations

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.views.tabScreen.TabScreen

interface WarehouseOperationsTabPresenter : BasePresenter<WarehouseOperationsTabView> {
    fun populateWarehouseTabScreens(disableTransform: Boolean, arrayListOfScreens: ArrayList<TabScreen>)
}
