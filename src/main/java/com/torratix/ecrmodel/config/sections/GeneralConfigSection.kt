/*
 * Reads the general section's items, each through findConfigItem; there are no setters here. Ids
 * go through toString, so a numeric value reads as text. Other values must already be Strings or
 * they read as null, and the locale falls back to the device default.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.Configurable

import java.util.Locale

/**
 * General settings of the device: the company and establishment it belongs to, its country and
 * locale, and the public keys used for encrypted exchanges. Holds plain key/value items only.
 */
class GeneralConfigSection(configService: ConfigService) : ConfigSection<Configurable>(configService) {

    companion object {
        const val TAG = "GeneralConfigSection"
        const val SECTION_ID = "general"

        const val KEY_COMPANY_ID = "company_id"
        const val KEY_ESTABLISHMENT_ID = "establishment_id"
        const val KEY_COUNTRY = "country"
        const val KEY_LOCALE = "locale"
        const val KEY_MASTER_KEY_PUBLIC = "masterKeyPublic"
        const val KEY_ECR_PUBLISHER_PUBKEY = "ecrPublisherPubkey"
        const val KEY_DEFAULT_MEASURING_UNIT_ID = "defaultMeasuringUnitId"
    }

    override val sectionId = SECTION_ID

    override val validKeys = listOf(
        KEY_COMPANY_ID,
        KEY_ESTABLISHMENT_ID,
        KEY_COUNTRY,
        KEY_LOCALE,
        KEY_MASTER_KEY_PUBLIC,
        KEY_ECR_PUBLISHER_PUBKEY,
        KEY_DEFAULT_MEASURING_UNIT_ID
    )

    override fun createConfigurable(): Configurable? = null

    /**
     * toString keeps a numeric id readable, where a String cast would give null.
     */
    val companyId: String?
        get() = findConfigItem(KEY_COMPANY_ID)?.value?.toString()

    val establishmentId: String?
        get() = findConfigItem(KEY_ESTABLISHMENT_ID)?.value?.toString()

    val country: String?
        get() = findConfigItem(KEY_COUNTRY)?.value as? String

    val ecrPublisherPubkey: String?
        get() = findConfigItem(KEY_ECR_PUBLISHER_PUBKEY)?.value as? String

    val defaultMeasuringUnitId: String?
        get() = findConfigItem(KEY_DEFAULT_MEASURING_UNIT_ID)?.value as? String

    fun getMasterKeyPublic(): String? = findConfigItem(KEY_MASTER_KEY_PUBLIC)?.value as? String

    /**
     * The stored locale tag, e.g. "hr" or "hr_HR"; the device default when none is stored.
     */
    fun getLocale(): Locale {
        // A missing, non-String, empty or blank value returns the device default at once.
        val tag = (findConfigItem(KEY_LOCALE)?.value as? String)?.takeIf { it.isNotBlank() }
            ?: return Locale.getDefault()
        // Locale tags use hyphens, so "hr_HR" becomes "hr-HR" and gives language hr with country
        // HR; an underscore left in would make the tag ill-formed.
        return Locale.forLanguageTag(tag.replace('_', '-'))
    }
}
