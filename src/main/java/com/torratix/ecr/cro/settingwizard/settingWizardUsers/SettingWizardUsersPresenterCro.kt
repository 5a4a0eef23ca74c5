/*
 * Interface extending SettingWizardUsersPresenter with no added members.
 */
package com.torratix.ecr.cro.settingwizard.settingWizardUsers

import com.torratix.ecr.settingwizard.settingWizardUsers.SettingWizardUsersPresenter

interface SettingWizardUsersPresenterCro : SettingWizardUsersPresenter {
}
