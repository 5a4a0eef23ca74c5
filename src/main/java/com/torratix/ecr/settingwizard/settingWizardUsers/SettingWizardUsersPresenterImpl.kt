/*
 * Passes the show-users request straight back to the view it was given.
 */
package com.torratix.ecr.settingwizard.settingWizardUsers

class SettingWizardUsersPresenterImpl: SettingWizardUsersPresenter {

    /**
     * setView must run before showUsersFragment, or reading this lateinit field throws.
     */
    private lateinit var view: SettingWizardUsersView

    override fun showUsersFragment() {
        view.showUsersFragment()
    }

    override fun setView(view: SettingWizardUsersView) {
        this.view = view
    }
}
