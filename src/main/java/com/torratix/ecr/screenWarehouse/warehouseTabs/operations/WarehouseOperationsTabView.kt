/*
 * Lets the presenter fetch each tab screen (null when it can't be built) and show the finished
 * list.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.operations

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.tabScreen.TabScreen

interface WarehouseOperationsTabView : BaseView<WarehouseOperationsTabPresenter> {
    fun showTabs(arrayListOfScreens: ArrayList<TabScreen>?)
    val incomingReceiptTabScreen: TabScreen?
    val inventoryTabScreen: TabScreen?
    val returnIncomingReceiptTabScreen: TabScreen?
    val writeOffTabScreen: TabScreen?
    val transformTabScreen: TabScreen?
}
