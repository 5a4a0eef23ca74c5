/*
 * Reads the fiscalization section and writes its switches. Getters take one item each from
 * findConfigItem and cast it, giving null for a missing or mismatched value. Each set function
 * writes one key through setValues and passes on the caller's completion. The information provider
 * is kept by its enum name, so setFiscalizationProvider and fiscalisationProvider round-trip
 * through that text. The certificate and its password are only read here.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.Configurable
import com.torratix.ecrmodel.config.entities.InformationProviderType

/**
 * Fiscalization settings: whether receipts are fiscalized and how (test mode, card paid receipts,
 * simplified regime, information provider), the stored certificate with its password, and the
 * default invoice type codes.
 */
class FiscalizationConfigSection(configService: ConfigService) : ConfigSection<Configurable>(configService) {

    companion object {
        const val TAG = "FiscalizationConfigSection"
        const val SECTION_ID = "fiscalization"

        const val KEY_FISCALIZATION_ON = "fiscalizationOn"
        const val KEY_FISCALIZATION_2_ENABLED = "fiscalization2Enabled"
        const val KEY_TEST_MODE = "testMode"
        const val KEY_FISCALIZE_RECEIPT_PAID_BY_CARD = "fiscalizeReceiptPaidByCard"
        const val KEY_SIMPLIFIED_REGIME = "simplifiedRegime"
        const val KEY_SAVE_FISCALIZATION_MESSAGES = "saveFiscalizationMessages"
        const val KEY_INFORMATION_PROVIDER = "fiscalisationProvider"
        const val KEY_CURRENCY_CODE = "currencyCode"
        const val KEY_DEFAULT_INVOICE_TYPE_CODES = "defaultInvoiceTypeCodes"
        const val KEY_CERTIFICATE = "cert"
        const val KEY_CERTIFICATE_PASSWORD = "cert_password"
        const val KEY_PAC = "pac"
    }

    override val sectionId = SECTION_ID

    override val validKeys = listOf(
        KEY_FISCALIZATION_ON,
        KEY_FISCALIZATION_2_ENABLED,
        KEY_TEST_MODE,
        KEY_FISCALIZE_RECEIPT_PAID_BY_CARD,
        KEY_SIMPLIFIED_REGIME,
        KEY_SAVE_FISCALIZATION_MESSAGES,
        KEY_INFORMATION_PROVIDER,
        KEY_CURRENCY_CODE,
        KEY_DEFAULT_INVOICE_TYPE_CODES,
        KEY_CERTIFICATE,
        KEY_CERTIFICATE_PASSWORD,
        KEY_PAC
    )

    /**
     * No Configurable type belongs to this section, so none is created.
     */
    override fun createConfigurable(): Configurable? = null

    /**
     * Plain section lookup shared by all getters; null when no item has the key.
     */
    private fun value(key: String): Any? = findConfigItem(key)?.value

    /**
     * Null when nothing is stored, so callers decide for themselves how an absent switch counts.
     */
    val fiscalisationOn: Boolean?
        get() = value(KEY_FISCALIZATION_ON) as? Boolean

    val fiscalization2Enabled: Boolean?
        get() = value(KEY_FISCALIZATION_2_ENABLED) as? Boolean

    val testMode: Boolean?
        get() = value(KEY_TEST_MODE) as? Boolean

    val fiscalizeReceiptPaidByCard: Boolean?
        get() = value(KEY_FISCALIZE_RECEIPT_PAID_BY_CARD) as? Boolean

    val simplifiedRegime: Boolean?
        get() = value(KEY_SIMPLIFIED_REGIME) as? Boolean

    val saveFiscalizationMessages: Boolean?
        get() = value(KEY_SAVE_FISCALIZATION_MESSAGES) as? Boolean

    /**
     * The stored provider name; null when none is stored or the name is unknown.
     */
    val fiscalisationProvider: InformationProviderType?
        get() = (value(KEY_INFORMATION_PROVIDER) as? String)?.let { name ->
            InformationProviderType.values().find { it.name == name }
        }

    /**
     * Currency code text as stored; only read here.
     */
    val currencyCode: String?
        get() = value(KEY_CURRENCY_CODE) as? String

    /**
     * The codes as one raw text, returned as stored without parsing.
     */
    val defaultInvoiceTypeCodes: String?
        get() = value(KEY_DEFAULT_INVOICE_TYPE_CODES) as? String

    /**
     * The certificate, base64 encoded; empty after a reset.
     */
    val certificate: String?
        get() = value(KEY_CERTIFICATE) as? String

    /**
     * The certificate password, encrypted with the master key and base64 encoded.
     */
    val certificatePassword: String?
        get() = value(KEY_CERTIFICATE_PASSWORD) as? String

    /**
     * Each set function below writes one key in its own setValues call, so switching two settings
     * makes two writes, each with its own completion.
     */
    fun setFiscalizationOn(on: Boolean, completion: (ECRError?) -> Unit = {}) {
        setValues(mapOf(KEY_FISCALIZATION_ON to on), completion)
    }

    fun setTestMode(testMode: Boolean, completion: (ECRError?) -> Unit = {}) {
        setValues(mapOf(KEY_TEST_MODE to testMode), completion)
    }

    fun setfiscalizeCardPaidReceipt(fiscalize: Boolean, completion: (ECRError?) -> Unit = {}) {
        setValues(mapOf(KEY_FISCALIZE_RECEIPT_PAID_BY_CARD to fiscalize), completion)
    }

    fun setSimplifiedRegime(simplified: Boolean, completion: (ECRError?) -> Unit = {}) {
        setValues(mapOf(KEY_SIMPLIFIED_REGIME to simplified), completion)
    }

    /**
     * Stores the enum constant's name, e.g. a constant X is kept as the text "X", which is the
     * exact, case-sensitive text the provider getter matches.
     */
    fun setFiscalizationProvider(provider: InformationProviderType, completion: (ECRError?) -> Unit = {}) {
        setValues(mapOf(KEY_INFORMATION_PROVIDER to provider.name), completion)
    }

    /**
     * Stored as given, one text for all codes; it is neither split nor checked here.
     */
    fun setDefaultInvoiceTypeCodes(codes: String, completion: (ECRError?) -> Unit = {}) {
        setValues(mapOf(KEY_DEFAULT_INVOICE_TYPE_CODES to codes), completion)
    }
}
