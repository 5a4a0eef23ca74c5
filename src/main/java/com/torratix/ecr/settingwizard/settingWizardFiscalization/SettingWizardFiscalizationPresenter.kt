/*
 * Presenter contract for the fiscalization page, whose createFragment prepares the form.
 */
package com.torratix.ecr.settingwizard.settingWizardFiscalization

import com.torratix.ecr.BasePresenter

interface SettingWizardFiscalizationPresenter: BasePresenter<SettingWizardFiscalizationView?> {
    fun createFragment()
}
