package com.torratix.ecr.cro.fiscalization

import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.fiscalization.Fiscalizer
import java.security.KeyStore
import java.security.KeyStoreException

class FiscalizerCro(
    val model: Model
) : Fiscalizer() {

    @Throws(KeyStoreException::class)
    override fun getKs(): KeyStore {
        // The keystore type is BKS rather than PKCS12, so the key material this fiscalizer loads
        // has to be stored in BKS format.
        return KeyStore.getInstance(BKS_KEYSTORE)
    }

    companion object {
        const val TAG = "FiscalizerCro"
        val T412_MODEL_TAG = Regex("T-412")
        val CB1004_MODEL_TAG = Regex("UF227UX")
        /**
         * This is a calendar year kept as a plain constant; any logic that depends on it must
         * compare it against the current year.
         */
        const val FISCALIZATION_2_YEAR = 2026

        /**
         * This is a string rather than a number, which lets callers parse it into an exact decimal
         * without any floating-point rounding.
         */
        const val MaxReceiptTotal = "999999999999.99"

        const val CASHIER_TIN = "25347217184"

        const val PKCS12_KS = "PKCS12"
        const val BKS_KEYSTORE = "BKS"

        // status
        const val MER_STATUS_ACCEPTED = "ACCEPTED"
        const val MER_STATUS_ERROR = "ERROR"
        const val MER_STATUS_DELIVERED =
            "DELIVERED"
        const val MER_STATUS_PAID = "PAID"
        const val MER_STATUS_SENT =
            "SENT"
        const val MER_STATUS_REJECTED =
            "REJECTED"

        const val MEASUREMENT_UNIT_ID_KOMAD = "MU2"      // Komad (Piece)
        const val MEASUREMENT_UNIT_ID_SALICA = "MU3"      // Šalica (Cup)
        const val MEASUREMENT_UNIT_ID_LITRA = "MU8"      // Litra (Liter)
        const val MEASUREMENT_UNIT_ID_KILOGRAM = "MU11"     // Kilogram (Kilogram)
        const val MEASUREMENT_UNIT_ID_SAT = "MU12"     // sat (hour)
        const val MEASUREMENT_UNIT_ID_METAR = "MU14"     // metar

        // Fields
        const val FNTestMode = "testMode"
        const val FNFiscalizationOff = "fiscOff"
        const val FNResponsiblePerson = "responsible_person"
        const val FNPosTime = "posTime"
        const val FNCashier = "cashierName"
        const val FNBuyerId = "buyerId"
        const val FNCashierTin = "cashierTin"
        const val FNUniqueFiscalCode = "fik"
        const val FNIssuerCode = "issuerProtectionCode"
        const val FNFirstSendAttempted = "firstSendAttempted"

        const val ID = "FiscalizerCro"
        /**
         * Attempt counting starts at zero, so up to MAX_ATTEMPT means nine tries in total if the
         * bound is inclusive.
         */
        const val ATTEMPT = 0
        const val MAX_ATTEMPT = 8

        private const val MAX_MER_SEND_ATTEMPTS = 10
        private const val MER_SEND_ATTEMPT = "merSendAttempt"

        /**
         * The value is 25000 ms, which is 25 seconds between retries.
         */
        const val BACK_OFF_TIME = 25000L // ms
        val MULTIPLE_PAYMENT_METHODS = PaymentMethodType.O.name
    }

    /**
     * The id equals ID and TAG ("FiscalizerCro"), so renaming the class does not change it.
     */
    override val id = ID

}
