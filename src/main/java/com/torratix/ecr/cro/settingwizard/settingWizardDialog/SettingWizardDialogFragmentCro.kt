/*
 * Plugs a SettingWizardAdapterCro into the wizard's ViewPager and supplies
 * SettingWizardDialogPresenterCroImpl as the presenter.
 */
package com.torratix.ecr.cro.settingwizard.settingWizardDialog

import androidx.viewpager.widget.ViewPager
import com.torratix.ecr.cro.settingwizard.SettingWizardAdapterCro
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogFragment
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogPresenter

class SettingWizardDialogFragmentCro : SettingWizardDialogFragment() {
    override fun createPresenter(): SettingWizardDialogPresenter {
        return SettingWizardDialogPresenterCroImpl(this)
    }

    override fun initializeWizard(pager: ViewPager) {
        // When the fragment has no context, wizardAdapter stays null and the pager is given a null
        // adapter.
        wizardAdapter = context?.let {
            SettingWizardAdapterCro(
                childFragmentManager,
                it
            )
        }
        pager.adapter = wizardAdapter
        // currentPage counts from one, so pager item 0 gives currentPage 1.
        currentPage = pager.currentItem + 1
    }
}
