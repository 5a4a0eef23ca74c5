/*
 * Delegates creation of the form fragment to its view.
 */
package com.torratix.ecr.settingwizard.settingWizardFiscalization

open class SettingWizardFiscalizationPresenterImpl(private var view: SettingWizardFiscalizationView) : SettingWizardFiscalizationPresenter {

    override fun createFragment() {
        this.view.createFiscalizationFragment()
    }

    override fun setView(view: SettingWizardFiscalizationView?) {
        // A null view is ignored, keeping the previous one.
        view?.let {
            this.view = it
        }
    }
}
