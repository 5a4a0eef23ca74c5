/*
 * Exposes the company section read-only, except for the logo. Every getter passes through value,
 * which uses the company level lookup rather than the plain findConfigItem. It then either casts
 * to String or Boolean, giving null on a type mismatch, or, for fields that may arrive as numbers,
 * turns any stored value into text with toString. Only setLogo and deleteLogo write, each handing
 * one entry and the caller's completion to setValues.
 */
package com.torratix.ecrmodel.config.sections

import android.graphics.Bitmap
import android.util.Base64

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.Configurable

import java.io.ByteArrayOutputStream

/**
 * The company's data as printed on receipts and sent with fiscalization: name, address, ids, VAT
 * status, bank data and logo. Values are read with the company level lookup
 * (findCompanyConfigItem).
 */
class CompanyConfigSection(configService: ConfigService) : ConfigSection<Configurable>(configService) {

    companion object {
        const val TAG = "CompanyConfigSection"
        const val SECTION_ID = "company"

        const val KEY_NAME = "name"
        const val KEY_COMPANY_ID = "company_id"
        const val KEY_TENANT_ID = "tenantId"
        const val KEY_VAT_ID = "vat_id"
        const val KEY_PRINT_VAT = "print_vat"
        const val KEY_VAT_PAYER = "vat_payer"
        const val KEY_EU_RESIDENT = "eu_resident"
        const val KEY_ADDRESS_LINE_1 = "address_line_1"
        const val KEY_ADDRESS_LINE_2 = "address_line_2"
        const val KEY_HOUSE_NUMBER = "address_house_number"
        const val KEY_CITY = "city"
        const val KEY_ZIP = "zip"
        const val KEY_IBAN = "iban"
        const val KEY_REFERENCE_NUMBER = "referenceNumber"
        const val KEY_NON_VAT_REASON = "nonVatReason"
        const val KEY_BUSINESS_TYPE = "business_type"
        const val KEY_LOGO = "logo"
        const val KEY_LOGO_TOP = "logo_top"

        /**
         * Put before the base64 text so the stored logo is a complete data URI.
         */
        private const val LOGO_PREFIX = "data:image/png;base64,"
    }

    override val sectionId = SECTION_ID

    /**
     * The eighteen keys of this section; companyValidKeys hands out this same list object.
     */
    override val validKeys = listOf(
        KEY_NAME,
        KEY_COMPANY_ID,
        KEY_TENANT_ID,
        KEY_VAT_ID,
        KEY_PRINT_VAT,
        KEY_VAT_PAYER,
        KEY_EU_RESIDENT,
        KEY_ADDRESS_LINE_1,
        KEY_ADDRESS_LINE_2,
        KEY_HOUSE_NUMBER,
        KEY_CITY,
        KEY_ZIP,
        KEY_IBAN,
        KEY_REFERENCE_NUMBER,
        KEY_NON_VAT_REASON,
        KEY_BUSINESS_TYPE,
        KEY_LOGO,
        KEY_LOGO_TOP
    )

    /**
     * The keys whose company level items are checked and re-written for this identity.
     */
    val companyValidKeys: List<String>
        get() = validKeys

    /**
     * No Configurable type belongs to this section, so none is created.
     */
    override fun createConfigurable(): Configurable? = null

    /**
     * All getters go through here, so they all see company level values.
     */
    private fun value(key: String): Any? = findCompanyConfigItem(key)?.value

    val name: String?
        get() = value(KEY_NAME) as? String

    /**
     * toString keeps an id stored as a number readable, where a String cast would give null.
     */
    val companyId: String?
        get() = value(KEY_COMPANY_ID)?.toString()

    val vatId: String?
        get() = value(KEY_VAT_ID)?.toString()

    val printVatId: Boolean?
        get() = value(KEY_PRINT_VAT) as? Boolean

    val isVatPayer: Boolean?
        get() = value(KEY_VAT_PAYER) as? Boolean

    val euResident: Boolean?
        get() = value(KEY_EU_RESIDENT) as? Boolean

    val addressLine1: String?
        get() = value(KEY_ADDRESS_LINE_1) as? String

    val addressLine2: String?
        get() = value(KEY_ADDRESS_LINE_2) as? String

    /**
     * The street with house number, as kept in the first address line.
     */
    val streetName: String?
        get() = addressLine1

    val city: String?
        get() = value(KEY_CITY) as? String

    val zip: String?
        get() = value(KEY_ZIP)?.toString()

    val iban: String?
        get() = value(KEY_IBAN) as? String

    val referenceNumber: String?
        get() = value(KEY_REFERENCE_NUMBER)?.toString()

    val nonVatReason: String?
        get() = value(KEY_NON_VAT_REASON) as? String

    /**
     * The logo as a PNG data URI ("data:image/png;base64,..."); null or empty when there is none.
     */
    val logo: String?
        get() = value(KEY_LOGO) as? String

    val logoTop: Boolean?
        get() = value(KEY_LOGO_TOP) as? Boolean

    /**
     * Stores the bitmap as the company logo, PNG encoded in a base64 data URI.
     */
    fun setLogo(bitmap: Bitmap, completion: (ECRError?) -> Unit = {}) {
        // The PNG bytes are collected in memory, then encoded as one base64 line; NO_WRAP keeps
        // line breaks out of the data URI.
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val encoded = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
        setValues(mapOf(KEY_LOGO to LOGO_PREFIX + encoded), completion)
    }

    /**
     * Clears the logo: an empty value reads as no logo.
     */
    fun deleteLogo(completion: (ECRError?) -> Unit = {}) {
        // An empty string is written rather than removing the item, and logo then reads as empty.
        setValues(mapOf(KEY_LOGO to ""), completion)
    }
}
