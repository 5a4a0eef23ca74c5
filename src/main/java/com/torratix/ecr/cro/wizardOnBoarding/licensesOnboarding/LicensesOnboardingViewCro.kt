/*
 * Contract the licences onboarding presenter drives: it shows and hides a loading indicator,
 * renders the fetched company data, opens per-licence actions and has one callback for each
 * failure kind, so each server outcome maps to its own method.
 */
package com.torratix.ecr.cro.wizardOnBoarding.licensesOnboarding

import androidx.recyclerview.widget.RecyclerView

import com.torratix.ecr.BaseView
import com.torratix.ecr.cro.api.CompanyDataResponse
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.license.LicenseEntityCro

interface LicensesOnboardingViewCro : BaseView<LicensesOnboardingPresenterCro> {
    fun getModel(): Model
    fun loadLicenses(companyDataResponse: CompanyDataResponse)
    val recyclerView: RecyclerView
    fun showLoading()
    fun removeLoading()
    fun updateLicense(license: LicenseEntityCro)
    fun licenseSleep(license: LicenseEntityCro)
    fun licenseAwake(license: LicenseEntityCro)
    fun licenseRenew(license: LicenseEntityCro)
    fun showLicenseNotAvailableMessage()
    fun unexpectedError()
    fun statusUpdatedSuccessfully(state: String)
    /**
     * state is null when the request itself failed, and otherwise it holds the submitted action.
     */
    fun errorSubmittingLicense(state: String?)
    fun error2075()
    fun error500()
    fun errorParsingLicense()
}
