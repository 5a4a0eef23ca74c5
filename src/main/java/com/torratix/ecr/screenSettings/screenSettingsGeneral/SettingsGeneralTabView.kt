/*
 * Contract the fragment fulfils for its presenter: in the fragment, setupVisibleTabs builds the
 * tab list through the add hooks, then setTabScreenAdapter binds that list to the pager.
 */
package com.torratix.ecr.screenSettings.screenSettingsGeneral

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.tabScreen.TabScreen

interface SettingsGeneralTabView : BaseView<SettingsGeneralTabPresenter> {
    fun setupVisibleTabs()
    /**
     * Each add hook appends to the list it receives, possibly nothing; the order of the calls sets
     * the tab order.
     */
    fun addCurrenciesFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addPaymentMethodFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addVatGroupFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addCashRegisterFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addInvoiceAdjustments(arrayListOfScreens: ArrayList<TabScreen>)
    fun addOthersFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addFeesFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>)

}
