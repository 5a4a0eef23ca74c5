/*
 * Adds no behaviour to SettingWizardFiscalizationPresenterImpl; SettingWizardFiscalizationCro
 * creates it and passes itself as the view.
 */
package com.torratix.ecr.cro.settingwizard.settingWizardFiscalization

import com.torratix.ecr.settingwizard.settingWizardFiscalization.SettingWizardFiscalizationPresenterImpl
import com.torratix.ecr.settingwizard.settingWizardFiscalization.SettingWizardFiscalizationView

class SettingWizardFiscalizationPresenterCroImpl(view: SettingWizardFiscalizationView) :
    SettingWizardFiscalizationPresenterImpl(view) {
}
