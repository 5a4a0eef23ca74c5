/*
 * Presenter that keeps the view given to setView and forwards showUsersFragment to it.
 */
package com.torratix.ecr.cro.settingwizard.settingWizardUsers

import com.torratix.ecr.settingwizard.settingWizardUsers.SettingWizardUsersView

class SettingWizardUsersPresenterImplCro :
    SettingWizardUsersPresenterCro {

    /**
     * Calling showUsersFragment before setView throws UninitializedPropertyAccessException.
     */
    private lateinit var view: SettingWizardUsersView

    override fun setView(view: SettingWizardUsersView) {
        this.view = view
    }

    override fun showUsersFragment() {
        view.showUsersFragment()
    }
}
