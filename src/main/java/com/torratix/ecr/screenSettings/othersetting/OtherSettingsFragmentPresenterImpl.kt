/*
 * Presenter that hands wizard requests to its view and always reports returnable packaging as
 * enabled.
 */
package com.torratix.ecr.screenSettings.othersetting

open class OtherSettingsFragmentPresenterImpl(
    private var view: OtherSettingsFragmentView
): OtherSettingsFragmentPresenter {

    override fun setView(view: OtherSettingsFragmentView?) {
        // A null argument is ignored, so the previous view stays attached.
        view?.let { this.view = it }
    }

    override fun openWizard() {
        view.openWizardDialog()
    }

    override fun useReturnablePackaging(): Boolean = true
}
