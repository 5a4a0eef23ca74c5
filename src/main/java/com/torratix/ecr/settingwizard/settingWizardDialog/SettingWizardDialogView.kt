/*
 * View contract for the wizard dialog; initializeWizard attaches the page adapter to the given
 * pager.
 */
package com.torratix.ecr.settingwizard.settingWizardDialog

import androidx.viewpager.widget.ViewPager

import com.torratix.ecr.BaseView

interface SettingWizardDialogView : BaseView<SettingWizardDialogPresenter> {
    fun initializeWizard(pager: ViewPager)
}
