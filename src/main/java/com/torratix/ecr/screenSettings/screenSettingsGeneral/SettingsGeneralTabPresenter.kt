/*
 * Presenter contract; the fragment reports view creation through onViewCreated.
 */
package com.torratix.ecr.screenSettings.screenSettingsGeneral

import com.torratix.ecr.BasePresenter

interface SettingsGeneralTabPresenter : BasePresenter<SettingsGeneralTabView?> {
    fun onViewCreated()
}
