/*
 * Presenter contract whose onViewCreated runs once the fragment's view exists.
 */
package com.torratix.ecr.screenSettings.screenSettingsDevice

import com.torratix.ecr.BasePresenter

interface SettingsDeviceTabPresenter : BasePresenter<SettingsDeviceTabView?> {
    fun onViewCreated()
}
