/*
 * Adds no behaviour to SettingWizardDialogPresenterImpl; SettingWizardDialogFragmentCro creates it
 * and passes itself as the view.
 */
package com.torratix.ecr.cro.settingwizard.settingWizardDialog

import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogPresenterImpl
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogView

class SettingWizardDialogPresenterCroImpl(view: SettingWizardDialogView) :
    SettingWizardDialogPresenterImpl(view) {
}
