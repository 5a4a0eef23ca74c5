/*
 * Presenter contract for the wizard dialog, whose initWizard sets up the given pager.
 */
package com.torratix.ecr.settingwizard.settingWizardDialog

import androidx.viewpager.widget.ViewPager

import com.torratix.ecr.BasePresenter

interface SettingWizardDialogPresenter : BasePresenter<SettingWizardDialogView?> {
    fun initWizard (pager: ViewPager);
}
