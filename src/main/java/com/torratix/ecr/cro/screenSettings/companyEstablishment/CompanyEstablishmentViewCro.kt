/*
 * Extends the company establishment view with the validation feedback and the extra company and
 * establishment fields that CompanyEstablishmentPresenterImplCro reads and fills.
 */
package com.torratix.ecr.cro.screenSettings.companyEstablishment

import com.torratix.ecr.screenSettings.companyEstablishment.CompanyEstablishmentView

interface CompanyEstablishmentViewCro : CompanyEstablishmentView {
    /**
     * These three are called from the presenter's mark validation, the last one with an already
     * resolved message.
     */
    fun posMarkValidationFailed()
    fun establishmentMarkValidationFailed()
    fun generalValidationError(error: String?)

    fun setIban(text: String)
    fun getIban(): String
    fun setReferenceNumber(text: String)
    fun getReferenceNumber(): String
    fun setNonVatReason(text: String)
    fun getNonVatReason(): String
    fun setEstablishmentNotFixedLocation(isNotFixedLocation: Boolean)
    fun getEstablishmentNotFixedLocation(): Boolean
    fun setEstablishmentResponsiblePerson(text: String)
    fun getEstablishmentResponsiblePerson(): String
}
