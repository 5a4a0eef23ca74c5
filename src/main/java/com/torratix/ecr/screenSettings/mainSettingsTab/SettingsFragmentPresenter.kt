/*
 * Presenter contract for the settings tabs, whose only step reacts once the view exists.
 */
package com.torratix.ecr.screenSettings.mainSettingsTab

import com.torratix.ecr.screenSettings.backup.BasePresenter

interface SettingsFragmentPresenter : BasePresenter<SettingsFragmentView?> {
    fun onViewCreated()
}
