/*
 * View side of the users wizard page, which the presenter calls to show the list.
 */
package com.torratix.ecr.settingwizard.settingWizardUsers

import com.torratix.ecr.BaseView

interface SettingWizardUsersView : BaseView<SettingWizardUsersPresenter> {
    fun showUsersFragment()
}
