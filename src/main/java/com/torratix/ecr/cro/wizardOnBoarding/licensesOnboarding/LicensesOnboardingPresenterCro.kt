/*
 * Contract for the licences onboarding presenter: it loads company data, reacts to licence row
 * actions, submits licence state changes, lets wizard navigation resume and exposes the tenant id
 * read during loading.
 */
package com.torratix.ecr.cro.wizardOnBoarding.licensesOnboarding

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.screenMarketplace.licenses.LicensesTabView
import com.torratix.ecrmodel.entity.license.LicenseEntityCro

interface LicensesOnboardingPresenterCro : BasePresenter<LicensesTabView> {
    fun getTenantId(): String
    fun loadData()
    fun onRenewClicked(license: LicenseEntityCro)
    fun onSleepClicked(license: LicenseEntityCro)
    fun onAwakeClicked(license: LicenseEntityCro)
    fun onLicenseClicked(license: LicenseEntityCro)
    fun updateLicenseState(license: LicenseEntityCro, state: String)
    fun onNavigationFinished()
}
