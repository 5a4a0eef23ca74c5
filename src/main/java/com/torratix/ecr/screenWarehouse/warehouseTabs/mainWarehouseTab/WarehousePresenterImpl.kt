/*
 * Asks the view for the products tab and then the operations tab, adds only the ones that are not
 * null, in that order, and hands the list to showTabs.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.mainWarehouseTab

import com.torratix.ecr.views.tabScreen.TabScreen

@Suppress("NAME_SHADOWING")
class WarehousePresenterImpl(private var view: WarehouseView) : WarehousePresenter {

    override fun populateWarehouseMainTabs(arrayListOfScreens: ArrayList<TabScreen>) {
        view.getWarehouseProductsTabScreen()?.let { arrayListOfScreens.add(it) }
        view.getWarehouseOperationsTabScreen()?.let { arrayListOfScreens.add(it) }

        view.showTabs(arrayListOfScreens)
    }

    /**
     * A null view is ignored, and the current view is kept.
     */
    override fun setView(view: WarehouseView?) {
        if (view != null)
            this.view = view
    }
}
