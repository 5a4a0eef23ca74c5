/*
 * View contract that the statistics presenter drives. setupVisibleTabs is the entry point: each
 * add hook may append a TabScreen to the list passed in, and setTabScreenAdapter binds that list
 * to the tab pager.
 */
package com.torratix.ecr.screenStatistics

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.tabScreen.TabScreen

interface StatisticsFragmentView : BaseView<StatisticsFragmentPresenter> {
    fun addClosedReceiptsFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addClosedElectronicReceiptsFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addProformaFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addShiftReportFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addPriceChangeFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addBookOfGoodsFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addBookOfServicesFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>)
    fun setupVisibleTabs()
}
