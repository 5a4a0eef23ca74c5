package com.torratix.ecr.cro.screenSettings.companyEstablishment

import com.torratix.ecr.screenSettings.companyEstablishment.CompanyEstablishmentView

/**
 * The Croatian view adds per-mark validation errors and extra company and establishment fields.
 */
interface CompanyEstablishmentViewCro : CompanyEstablishmentView {
    fun posMarkValidationFailed()
    fun establishmentMarkValidationFailed()
    fun generalValidationError(generalErrorMessage: String)

    var iban: String?
    var referenceNumber: String?
    var nonVatReason: String?
    var establishmentNotFixedLocation: Boolean
    /**
     * Unlike the nullable company fields above, these two are never null.
     */
    var establishmentResponsiblePerson: String
}
