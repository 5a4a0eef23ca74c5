/*
 * View contract for the license tab: showing licenses, forwarding renew, sleep and wake-up
 * requests, and reporting submission results.
 */
package com.torratix.ecr.cro.screenMarketplace.licenses

import com.torratix.ecr.screenMarketplace.licenses.LicensesTabView
import com.torratix.ecrmodel.entity.license.LicenseEntityCro

interface LicensesTabViewCro : LicensesTabView {
    fun loadLicenses(licenses: List<LicenseEntityCro>, tenantId: String)
    fun licenseRenew(license: LicenseEntityCro)
    fun licenseSleep(license: LicenseEntityCro)
    fun licenseAwake(license: LicenseEntityCro)
    /**
     * The presenter passes null when the request fails at the network level, and otherwise passes
     * the submitted action.
     */
    fun errorSubmittingLicense(state: String?)
    fun statusUpdatedSuccessfully(state: String)
    fun errorParsingLicense()
    fun error2075()
    fun error500()
}
