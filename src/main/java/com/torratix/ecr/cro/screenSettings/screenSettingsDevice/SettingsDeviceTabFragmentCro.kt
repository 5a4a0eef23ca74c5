/*
 * Overrides the device settings hook that adds the backup tab, appending it only when the current
 * user's role is exactly "admin". Unlike the company tabs, nothing is cached here: a new
 * BackupFragmentCro is built on each call, with its presenter assigned immediately.
 */
package com.torratix.ecr.cro.screenSettings.screenSettingsDevice

import com.torratix.ecr.R
import com.torratix.ecr.cro.screenSettings.backup.BackupFragmentCro
import com.torratix.ecr.screenSettings.screenSettingsDevice.SettingsDeviceTabFragment
import com.torratix.ecr.views.tabScreen.TabScreen

open class SettingsDeviceTabFragmentCro : SettingsDeviceTabFragment() {

    override fun addBackupFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // A null current user makes the role comparison fail, so no tab is added.
        val myself = ecrModel.userService.currentUser

        // Backup Fragment
        if (myself?.role == "admin") {
            arrayListOfScreens.add(
                TabScreen(
                    BackupFragmentCro().apply { presenter = createPresenter() },
                    getString(R.string.settings_tab_backup)
                )
            )
        }
    }

}
