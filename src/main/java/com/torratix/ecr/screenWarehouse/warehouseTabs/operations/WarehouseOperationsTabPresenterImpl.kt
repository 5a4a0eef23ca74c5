/*
 * Fills the given list in fixed order with each tab screen the view can build, skipping those it
 * returns as null, then hands that same list to showTabs.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.operations

import com.torratix.ecr.views.tabScreen.TabScreen

class WarehouseOperationsTabPresenterImpl(
    private var view: WarehouseOperationsTabView
) : WarehouseOperationsTabPresenter {

    override fun populateWarehouseTabScreens(
        disableTransform: Boolean,
        arrayListOfScreens: ArrayList<TabScreen>
    ) {
        //all tabs
        view.incomingReceiptTabScreen?.let { arrayListOfScreens.add(it) }
        view.inventoryTabScreen?.let { arrayListOfScreens.add(it) }
        view.returnIncomingReceiptTabScreen?.let { arrayListOfScreens.add(it) }
        view.writeOffTabScreen?.let { arrayListOfScreens.add(it) }
        // The transform tab is added only when this flag is true. The fragment passes its
        // transformerEnabled value here.
        if (disableTransform) view.transformTabScreen?.let { arrayListOfScreens.add(it) }

        view.showTabs(arrayListOfScreens)
    }

    /**
     * A null view is ignored and the current one kept.
     */
    override fun setView(view: WarehouseOperationsTabView?) {
        view?.let { this.view = it }
    }
}
