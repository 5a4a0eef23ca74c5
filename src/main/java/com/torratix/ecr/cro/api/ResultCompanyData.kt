/*
 * Carries one company record with address, contact and license data, all text fields nullable. The
 * companion lists string keys for most fields; merchantId, companyId and licenses have none, and
 * the contact name keys use family and given names.
 */
package com.torratix.ecr.cro.api

import com.torratix.ecrmodel.entity.license.LicenseEntityCro

data class ResultCompanyData(
    val merchantId: String?,
    val id: String?,
    val tenantId: String?,
    val companyId: String?,
    val vatId: String?,
    val companyName: String?,
    val addressCity: String?,
    val addressStreet: String?,
    val addressNumber: String?,
    val addressZip: String?,
    val contactPhoneNumber: String?,
    val contactEmail: String?,
    val contactFirstName: String?,
    val contactLastName: String?,
    val licenses: List<LicenseEntityCro>
) {
    /**
     * Nothing in the class reads these keys, so code that does must keep them in step with the
     * data it reads.
     */
    companion object {
        const val FIELD_ID = "id"
        const val FIELD_TENANT_ID = "tenantId"
        const val FIELD_VAT_ID = "vatId"
        const val FIELD_COMPANY_NAME = "companyName"
        const val FIELD_ADDRESS_CITY = "addressCity"
        const val FIELD_ADDRESS_STREET = "addressStreet"
        const val FIELD_ADDRESS_NUMBER = "addressNumber"
        const val FIELD_ADDRESS_ZIP = "addressZip"
        const val FIELD_CONTACT_PHONE_NUMBER = "contactPhoneNumber"
        const val FIELD_CONTACT_EMAIL = "contactEmail"
        const val FIELD_CONTACT_FAMILY_NAME = "contactFamilyName"
        const val FIELD_CONTACT_GIVEN_NAME = "contactGivenName"
    }
}
