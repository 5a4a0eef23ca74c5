/*
 * Declares the presenter contract for the wizard's license and VAT steps. It adds
 * navigation-enable observation, plus license update and release calls that report success through
 * a callback.
 */
package com.torratix.ecr.cro.wizardOnBoarding.wizardBase

import androidx.lifecycle.MutableLiveData
import com.torratix.ecr.wizardOnboarding.wizardBase.WizardPresenter
import com.torratix.ecrmodel.entity.license.LicenseEntityCro

interface WizardPresenterCro : WizardPresenter {
    fun onViewCreated()
    fun onNavigationStarted()
    fun observeNavigationChange(): MutableLiveData<Boolean>
    fun updateLicense(
        license: LicenseEntityCro,
        isMigration: Boolean? = null,
        completion: (success: Boolean) -> Unit
    )
    fun setVatPayer()
    fun releaseLicense(
        selectedLicense: LicenseEntityCro?,
        resultId: String,
        completion: (success: Boolean) -> Unit
    )
}
