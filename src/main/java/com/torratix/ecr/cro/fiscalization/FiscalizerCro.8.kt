package com.torratix.ecr.cro.fiscalization

import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecrmodel.fiscalization.Fiscalizer
import kotlinx.coroutines.sync.Mutex
import java.math.BigDecimal

/**
 * Fiscalizer for Croatia that holds the MER outbox, printer and credential services, plus state
 * about the latest successful MER sync.
 */
class FiscalizerCro(
    private val printerService: PrinterService,
    private val printerPreferencesStorage: PrinterPreferencesStorage,
    private val cashRegisterService: CashRegisterService,
    private val merClient: MerClient,
    private val merOutboxStorage: MerOutboxStorage,
    private val merInvoicePayloadMapperService: MerInvoicePayloadMapperService,
    private val merTaxSplitService: MerTaxSplitService,
    private val eReceiptsStorage: EReceiptsStorage,
    private val merCredentialsStorage: MerCredentialsStorage,
    private val connectedDeviceStorage: ConnectedDeviceStorage,
    private val localDeviceIdentityService: LocalDeviceIdentityService,
    private val digitalReceiptsCompanyPreferencesStorage: CompanyPreferencesStorage,
    private val aiServiceClient: AiServiceClient,
    private val servicesHandle: ServicesHandle,
    private val nonCriticalShutdown: NonCriticalShutdown,
    private val protocolLogger: ProtocolLogger,
) : Fiscalizer() {

    private val mutex = Mutex()
    /**
     * The owner name and timestamp are plain fields next to the mutex, so they carry no
     * synchronisation of their own and are only consistent when read while the mutex is held.
     */
    private var writeCommandMutexOwnerName: String = ""
    private var writeCommandMutexOwnerTimestampInMillis: Long = 0L

    /**
     * These values start as null, so null means no successful MER sync has been recorded by this
     * instance.
     */
    private var latestSuccessfulMerSyncAtIso: String? = null
    private var latestSuccessfulMerBusinessPremiseIdRaw: String? = null
    private var latestSuccessfulMerSoftwareCodeRaw: String? = null
    private var latestSuccessfulMerCertificateElectronicIdentificationRaw: String? = null
    private var latestSuccessfulMerPaymentDeviceIdentificationCodeRaw: String? = null

    private var fiscalPrinterPlu: String? = null

    // Maps a base unit code and its factor to the matching unit code, or null when no unit matches.
    private fun unitCodeFromBaseAndFactor(baseUnitCode: String, factorToBase: BigDecimal): String? {
        return when (baseUnitCode) {
            "KGM" -> when {
                factorToBase.sameFactor("1000") -> "TNE"
                factorToBase.sameFactor("1") -> "KGM"
                factorToBase.sameFactor("0.1") -> "HGM"
                factorToBase.sameFactor("0.01") -> "DJ"
                factorToBase.sameFactor("0.001") -> "GRM"
                factorToBase.sameFactor("0.0001") -> "DG"
                factorToBase.sameFactor("0.00001") -> "CGM"
                factorToBase.sameFactor("0.000001") -> "MGM"
                else -> null
            }
            "MTK" -> when {
                factorToBase.sameFactor("1000000") -> "KMK"
                factorToBase.sameFactor("1") -> "MTK"
                factorToBase.sameFactor("0.01") -> "DMK"
                factorToBase.sameFactor("0.0001") -> "CMK"
                factorToBase.sameFactor("0.000001") -> "MMK"
                else -> null
            }
            "LTR" -> when {
                factorToBase.sameFactor("100") -> "HLT"
                factorToBase.sameFactor("1") -> "LTR"
                factorToBase.sameFactor("0.1") -> "DLT"
                factorToBase.sameFactor("0.01") -> "CLT"
                factorToBase.sameFactor("0.001") -> "MLT"
                else -> null
            }
            "MTQ" -> when {
                factorToBase.sameFactor("1") -> "MTQ"
                // Under a cubic-metre base a litre is 0.001, so this branch can return LTR as well
                // as the LTR branch itself.
                factorToBase.sameFactor("0.001") -> "LTR"
                factorToBase.sameFactor("0.000001") -> "MLT"
                else -> null
            }
            "HUR" -> when {
                factorToBase.sameFactor("24") -> "DAY"
                factorToBase.sameFactor("1") -> "HUR"
                // The factor is a rounded 1/60, so only a value equal to these ten decimals
                // matches; 0.016666666666 would map to null.
                factorToBase.sameFactor("0.0166666667") -> "MIN"
                // Rounded 1/3600 to ten decimals, so this needs the same exact rounding as the
                // minutes case.
                factorToBase.sameFactor("0.0002777778") -> "SEC"
                else -> null
            }
            "H87" -> when {
                factorToBase.sameFactor("1") -> "H87"
                else -> null
            }
            "MTR" -> when {
                factorToBase.sameFactor("1000") -> "KMT"
                factorToBase.sameFactor("100") -> "HMT"
                factorToBase.sameFactor("1") -> "MTR"
                factorToBase.sameFactor("0.1") -> "DMT"
                factorToBase.sameFactor("0.01") -> "CMT"
                factorToBase.sameFactor("0.001") -> "MMT"
                else -> null
            }
            else -> if (factorToBase.sameFactor("1")) baseUnitCode else null
        }
    }

    private fun BigDecimal.sameFactor(other: String): Boolean {
        // compareTo rather than equals, so values differing only in scale match; "1.000" and "1"
        // compare equal here, while BigDecimal.equals would reject them.
        return this.stripTrailingZeros().compareTo(other.toBigDecimal().stripTrailingZeros()) == 0
    }

    /**
     * The status fields are nullable, while isTerminal is always given.
     */
    private data class MerOutboxState(
        val statusId: Int?,
        val statusName: String?,
        val updatedAt: String?,
        val isTerminal: Boolean,
    )

    private data class MerQuantityUnit(
        val quantity: BigDecimal,
        val unitCode: String,
    )


    companion object {
        val T412_MODEL_TAG = Regex("T-412")
        val CB1004_MODEL_TAG = Regex("UF227UX")
        val MULTIPLE_PAYMENT_METHODS = PaymentMethodType.O.name
    }
}
