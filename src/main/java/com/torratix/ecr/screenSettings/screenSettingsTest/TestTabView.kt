/*
 * Contract the test tab view fulfils: setupVisibleTabs fills a list through the three add methods,
 * then hands it to setTabScreenAdapter.
 */
package com.torratix.ecr.screenSettings.screenSettingsTest

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.tabScreen.TabScreen

interface TestTabView: BaseView<TestTabPresenter> {
    fun setupVisibleTabs()
    fun addTestFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addTrxDbFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addFiscalizationDataFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>)
}
