/*
 * Presenter contract for the final wizard page, which builds the message containing the back
 * office link.
 */
package com.torratix.ecr.settingwizard.settingwizardOtherConfiguration

import com.torratix.ecr.BasePresenter

interface SettingWizardOtherConfigurationPresenter : BasePresenter<SettingWizardOtherConfigurationView?> {
    fun setLinkWithMessage()
}
