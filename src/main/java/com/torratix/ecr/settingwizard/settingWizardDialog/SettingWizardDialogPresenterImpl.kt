/*
 * Forwards pager setup to its view's initializeWizard.
 */
package com.torratix.ecr.settingwizard.settingWizardDialog

import androidx.viewpager.widget.ViewPager

open class SettingWizardDialogPresenterImpl(private var view: SettingWizardDialogView): SettingWizardDialogPresenter {

    override fun initWizard(pager: ViewPager) {
        view.initializeWizard(pager)
    }

    override fun setView(view: SettingWizardDialogView?) {
        // A null view is ignored, so the held view is never null.
        view?.let{
            this.view = view
        }
    }
}
