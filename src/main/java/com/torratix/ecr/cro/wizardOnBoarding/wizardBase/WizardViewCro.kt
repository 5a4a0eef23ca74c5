/*
 * Extends the wizard view with the model presenters read and callbacks for license submission
 * errors.
 */
package com.torratix.ecr.cro.wizardOnBoarding.wizardBase

import com.torratix.ecr.wizardOnboarding.wizardBase.WizardView
import com.torratix.ecrmodel.Model

interface WizardViewCro : WizardView {

    val model: Model
    fun licenseUnavailable()
    fun error500()
    fun errorParsingLicense()
    fun errorSubmittingLicense(isMigration: Boolean? = null)
}
