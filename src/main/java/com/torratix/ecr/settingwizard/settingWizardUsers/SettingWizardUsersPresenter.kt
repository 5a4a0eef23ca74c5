/*
 * Contract that lets the users wizard page bind its view and request the user list.
 */
package com.torratix.ecr.settingwizard.settingWizardUsers

interface SettingWizardUsersPresenter {
    fun setView(view: SettingWizardUsersView)
    fun showUsersFragment()
}
