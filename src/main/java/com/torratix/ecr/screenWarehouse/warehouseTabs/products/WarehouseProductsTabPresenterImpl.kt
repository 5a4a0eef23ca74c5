/*
 * Fills the list in a fixed order: products, product groups, measuring units, actions, then
 * warehouses. Any tab the view returns as null is skipped, and the list is then handed back to the
 * view to display.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.products

import com.torratix.ecr.views.tabScreen.TabScreen

class WarehouseProductsTabPresenterImpl(
        private var view: WarehouseProductsTabView
) : WarehouseProductsTabPresenter {

    override fun populateTabScreens(arrayListOfScreens: ArrayList<TabScreen>) {

        view.productsTabScreen?.let { arrayListOfScreens.add(it) }
        view.productGroupsTabScreen?.let { arrayListOfScreens.add(it) }
        view.measuringUnitsTabScreen?.let { arrayListOfScreens.add(it) }
        view.actionsTabScreen?.let { arrayListOfScreens.add(it) }
        view.warehousesTabScreen?.let { arrayListOfScreens.add(it) }

        view.showTabs(arrayListOfScreens)
    }

    override fun setView(view: WarehouseProductsTabView?) {
        // A null argument is ignored and the current view is kept.
        this.view = view ?: return
    }
}
