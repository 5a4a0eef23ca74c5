/*
 * Presenter contract for the other-settings screen: open the wizard and report whether returnable
 * packaging is used.
 */
package com.torratix.ecr.screenSettings.othersetting

import com.torratix.ecr.BasePresenter

interface OtherSettingsFragmentPresenter: BasePresenter<OtherSettingsFragmentView?> {
    fun openWizard()
    fun useReturnablePackaging(): Boolean
}
