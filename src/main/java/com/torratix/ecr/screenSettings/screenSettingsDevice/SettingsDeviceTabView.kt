/*
 * Contract the presenter uses to drive the fragment: setupVisibleTabs fills one list through the
 * add methods, then setTabScreenAdapter binds that list to the pager.
 */
package com.torratix.ecr.screenSettings.screenSettingsDevice

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.tabScreen.TabScreen
import java.util.ArrayList

interface SettingsDeviceTabView : BaseView<SettingsDeviceTabPresenter> {

    fun setupVisibleTabs()

    fun addBackupFragment(arrayListOfScreens: ArrayList<TabScreen>)

    fun addPrintersFragment(arrayListOfScreens: ArrayList<TabScreen>)

    fun addDownloadFragment(arrayListOfScreens: ArrayList<TabScreen>)

    fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>)
}
