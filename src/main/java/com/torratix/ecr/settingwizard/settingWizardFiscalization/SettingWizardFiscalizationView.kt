/*
 * View contract for the fiscalization page, which creates its form fragment.
 */
package com.torratix.ecr.settingwizard.settingWizardFiscalization

import com.torratix.ecr.BaseView

interface SettingWizardFiscalizationView : BaseView<SettingWizardFiscalizationPresenter> {
    fun createFiscalizationFragment()
}
