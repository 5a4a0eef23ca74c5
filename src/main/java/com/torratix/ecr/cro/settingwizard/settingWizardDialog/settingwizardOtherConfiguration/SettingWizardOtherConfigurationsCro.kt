/*
 * Subclass of SettingWizardOtherConfigurations whose only change is returning
 * SettingWizardOtherConfigurationPresenterCroImpl, so that presenter's link message is used.
 */
package com.torratix.ecr.cro.settingwizard.settingWizardDialog.settingwizardOtherConfiguration

import com.torratix.ecr.settingwizard.settingwizardOtherConfiguration.SettingWizardOtherConfigurationPresenter
import com.torratix.ecr.settingwizard.settingwizardOtherConfiguration.SettingWizardOtherConfigurations

class SettingWizardOtherConfigurationsCro : SettingWizardOtherConfigurations() {
    override fun createPresenter(): SettingWizardOtherConfigurationPresenter {
        return SettingWizardOtherConfigurationPresenterCroImpl(this)
    }
}
