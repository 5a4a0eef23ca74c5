/*
 * Presenter that ignores the view it is given and keeps no state.
 */
package com.torratix.ecr.wizardOnboarding.wizardBase

open class WizardPresenterImpl: WizardPresenter {

    override fun setView(view: WizardView?) {
    }

}
