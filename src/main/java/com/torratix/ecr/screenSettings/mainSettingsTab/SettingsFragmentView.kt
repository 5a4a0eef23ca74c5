/*
 * Declares the tab-building steps the settings presenter and fragment use. setupVisibleTabs drives
 * the add hooks, each of which appends TabScreen entries to the shared list, and then
 * setTabScreenAdapter shows that list.
 */
package com.torratix.ecr.screenSettings.mainSettingsTab

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.tabScreen.TabScreen

interface SettingsFragmentView : BaseView<SettingsFragmentPresenter> {

    fun setupVisibleTabs()
    fun addTestFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>)
    fun addSettingsGeneralTabFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addSettingsCompanyTabFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addSettingsDeviceTabFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addSettingsLicenseTabFragment(arrayListOfScreens: ArrayList<TabScreen>)
}
