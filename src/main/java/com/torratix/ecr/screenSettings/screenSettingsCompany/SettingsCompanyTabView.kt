/*
 * Contract the tab fragment fulfils for its presenter: setupVisibleTabs gathers TabScreen entries
 * through the add methods, each of which may append to the list it is given, then passes that list
 * to setTabScreenAdapter for display.
 */
package com.torratix.ecr.screenSettings.screenSettingsCompany

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.tabScreen.TabScreen

interface SettingsCompanyTabView: BaseView<SettingsCompanyTabPresenter> {
    fun setupVisibleTabs()
    fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>)
    fun addUserListFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addPartnerFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addFiscalizationFragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addFiscalization2Fragment(arrayListOfScreens: ArrayList<TabScreen>)
    fun addCompanyEstablishmentFragment(arrayListOfScreens: ArrayList<TabScreen>)
}
