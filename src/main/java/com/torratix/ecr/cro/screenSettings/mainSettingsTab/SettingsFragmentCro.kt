/*
 * Puts the Croatian general, company and device fragments into the settings tab list. Each hook
 * appends one TabScreen built from a fresh fragment, a localized title and a fixed identifier. The
 * tab order is the order in which the hooks are called.
 */
package com.torratix.ecr.cro.screenSettings.mainSettingsTab

import com.torratix.ecr.R
import com.torratix.ecr.cro.screenSettings.screenSettingsCompany.SettingsCompanyTabFragmentCro
import com.torratix.ecr.cro.screenSettings.screenSettingsDevice.SettingsDeviceTabFragmentCro
import com.torratix.ecr.cro.screenSettings.screenSettingsGeneral.SettingsGeneralTabFragmentCro
import com.torratix.ecr.screenSettings.mainSettingsTab.SettingsFragment
import com.torratix.ecr.views.tabScreen.TabScreen

/**
 * Croatian settings screen: fills the general, company and device tabs with their Croatian
 * fragments. The identifiers are the first step of the settings routes (R.array.route_*).
 */
class SettingsFragmentCro : SettingsFragment() {

    override fun addSettingsGeneralTabFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // A new fragment is created on every call, so calling a hook twice appends two tabs with
        // the same identifier.
        arrayListOfScreens.add(TabScreen(SettingsGeneralTabFragmentCro(), getString(R.string.settings_tab_general), IDENTIFIER_GENERAL))
    }

    override fun addSettingsCompanyTabFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        arrayListOfScreens.add(TabScreen(SettingsCompanyTabFragmentCro(), getString(R.string.settings_tab_company), IDENTIFIER_COMPANY))
    }

    override fun addSettingsDeviceTabFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        arrayListOfScreens.add(TabScreen(SettingsDeviceTabFragmentCro(), getString(R.string.settings_tab_device), IDENTIFIER_DEVICE))
    }

    /**
     * Each identifier has to stay unique and equal to the route step that names its tab, or that
     * route no longer reaches the tab.
     */
    companion object {
        const val IDENTIFIER_GENERAL = "general"
        const val IDENTIFIER_COMPANY = "company"
        const val IDENTIFIER_DEVICE = "device"
    }
}
