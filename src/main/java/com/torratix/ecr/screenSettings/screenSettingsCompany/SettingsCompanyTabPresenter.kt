/*
 * Presenter contract; the fragment calls onViewCreated from its own onViewCreated.
 */
package com.torratix.ecr.screenSettings.screenSettingsCompany

import com.torratix.ecr.screenSettings.backup.BasePresenter

interface SettingsCompanyTabPresenter: BasePresenter<SettingsCompanyTabView> {
    fun onViewCreated()
}
