package com.torratix.ecr.cro.fiscalization

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecr.cro.fiscalization.model.ReceiptRequest
import com.torratix.ecr.cro.fiscalization.model.TipRequest
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.fiscalization.FiscalizationError
import com.torratix.ecrmodel.fiscalization.Fiscalizer
import com.torratix.ecrmodel.user.OibValidator
import org.simpleframework.xml.core.Persister
import org.simpleframework.xml.stream.Format
import java.io.StringWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

class FiscalizerCro(private val model: Model) : Fiscalizer() {
    // Checks that the journal entries of the receipt lines add up to the receipt total.
    private fun checkJournalTotals(receipt: ReceiptEntity, receiptId: EntityId): Boolean {
        var itemJournalsTotal = BigDecimal.ZERO
        var VATJournalsTotal = BigDecimal.ZERO
        var discountJournalsTotal = BigDecimal.ZERO
        var roundingJournalsTotal = BigDecimal.ZERO
        var sumOfFeeJournalsTotal = BigDecimal.ZERO
        var sumOfBaseAndTax = BigDecimal.ZERO

        // A per-receipt "vat_payer" meta value takes precedence over the company config; only a
        // value equal to true enables the VAT-specific checks.
        val isVatPayer = receipt.meta?.get("vat_payer")
            ?: model.configService.config.company.isVatPayer

        model.receiptLineProvider.find(receiptId).forEach { rl ->
            rl.journalEntryItem?.let {
                itemJournalsTotal = itemJournalsTotal.add(it.total)
            }
            rl.journalEntryVats?.forEach {
                VATJournalsTotal = VATJournalsTotal.add(it.total)
                val total = it.rate?.add(it.taxBase ?: BigDecimal.ZERO)
                if (isVatPayer == true) {
                    // For CROVAT accounts the line contributes rate plus tax base; for any other
                    // VAT account only the rate is added, and a null rate or base counts as zero.
                    if (it.account?.contains("CROVAT") == true) {
                        sumOfBaseAndTax = sumOfBaseAndTax.add(total ?: BigDecimal.ZERO)
                    } else {
                        sumOfBaseAndTax = sumOfBaseAndTax.add(it.rate ?: BigDecimal.ZERO)
                    }
                }
            }
            rl.journalEntryAmountDiscount?.let {
                discountJournalsTotal = discountJournalsTotal.add(it.total)
            }
            rl.journalEntryPercentDiscount?.let {
                discountJournalsTotal = discountJournalsTotal.add(it.total)
            }
            rl.journalEntryRounding?.let {
                roundingJournalsTotal = roundingJournalsTotal.add(it.total)
            }
            // A fee is added only when the item journal carries a fee id; the fee times quantity
            // goes into the item total and is also tracked separately for the base-and-tax check.
            // A missing quantity counts as one, so a fee of 2.50 with quantity 3 adds 7.50.
            if (rl.journalEntryItem?.feeId != null) {
                rl.journalEntryItem?.fee?.let { fee ->
                    val feeTotal = fee.multiply(rl.quantity ?: BigDecimal.ONE)
                    itemJournalsTotal = itemJournalsTotal.add(feeTotal)
                    val feeBaseAndTax = fee.multiply(rl.quantity ?: BigDecimal.ONE)
                    sumOfFeeJournalsTotal = sumOfFeeJournalsTotal.add(feeBaseAndTax)
                }
            }
        }

        val allJournalsTotal = itemJournalsTotal.add(VATJournalsTotal).add(discountJournalsTotal).add(roundingJournalsTotal)

        Log.d(LOG_TAG, "***********************************************************")
        Log.d(LOG_TAG, "item journals total  ===================================== $itemJournalsTotal")
        Log.d(LOG_TAG, "vat journals total ====================================== $VATJournalsTotal")
        Log.d(LOG_TAG, "discount journals total ================================= $discountJournalsTotal")
        Log.d(LOG_TAG, "rounding journals total ================================= $roundingJournalsTotal")
        Log.d(LOG_TAG, "****************** journals *********************")
        Log.d(LOG_TAG, "all journals total ================================= $allJournalsTotal")
        val hrc = receipt.total.setScale(2, RoundingMode.HALF_UP)

        // Both sides are rounded to two places with HALF_UP before comparing, so sub-cent
        // differences in the summed journals do not fail the check; compareTo is used so that 10.0
        // and 10.00 count as equal.
        if (allJournalsTotal.setScale(2, RoundingMode.HALF_UP).compareTo(hrc) != 0) {
            return false
        }

        // The base-plus-tax cross-check runs only for VAT payers whose receipt has some VAT and no
        // discount journals; it compares unrounded against the receipt total, so any
        // scale-independent difference fails.
        if (isVatPayer == true && VATJournalsTotal.compareTo(BigDecimal.ZERO) != 0 && discountJournalsTotal.compareTo(BigDecimal.ZERO) == 0) {
            val sumOfAllJournalSums = sumOfBaseAndTax.add(sumOfFeeJournalsTotal)
            Log.d(LOG_TAG, "journals total baseAndTax ================================= $sumOfAllJournalSums")
            if (sumOfAllJournalSums.compareTo(receipt.total) != 0) {
                return false
            }
        }

        Log.d(LOG_TAG, "***********************************************************")
        Log.d(LOG_TAG, "receipt total ==================================== ${receipt.total}")
        Log.d(LOG_TAG, "***********************************************************")

        return true
    }

    private fun getCertificateName(model: Model): String? {
        // Returns an empty string when no certificate name is stored, and null when there is no
        // application context.
        return model.applicationContext?.getSharedPreferences(CRO_SHARED_PREFERENCES, Context.MODE_PRIVATE)
            ?.getString(CERTIFICATE_NAME, "")
    }

    private fun getTotalFromTaxes(taxes: Taxes): BigDecimal {
        // Fee amounts are stored as strings and parsed here; an entry that cannot be parsed or
        // added is skipped, so the total leaves it out rather than failing.
        var total = taxes.taxFreeAmount.add(taxes.marginAmount)

        taxes.fees.entries.forEach loop@ {
            try {
                total = total.add(BigDecimal(it.value.feeAmount))
            } catch (e: Exception) {
            }
        }
        taxes.otherTaxes.entries.forEach loop@ {
            try {
                total = total.add(it.value.total)
            } catch (e: Exception) {
            }
        }
        taxes.vats.entries.forEach loop@ {
            try {
                total = total.add(it.value.total)
            } catch (e: Exception) {
            }
        }

        return total
    }

    @Throws(NullPointerException::class, IllegalArgumentException::class)
    private fun findPaymentMethodType(receipt: ReceiptEntity): String {
        var paymentMethodType: String? = null
        var differentPaymentTypes = false
        val payments = model.receiptProvider.getPayments(receipt._id!!)
        // A receipt with no payments is reported as a NullPointerException, which the declared
        // throws clause exposes to callers.
        if (payments.isEmpty()) {
            throw NullPointerException()
        }
        // Stops at the first payment whose type differs from the previous one.
        val iterator = payments.iterator()
        while (!differentPaymentTypes && iterator.hasNext()) {
            val journal = iterator.next()
            // A payment whose method id, configured method or type is missing raises a
            // NullPointerException through the non-null assertions.
            val pmt = model.configService.config.paymentMethods
                .getPaymentMethod(journal.paymentMethodId!!)!!
                .type!!

            // Type names are compared case-sensitively, so "K" and "k" count as different types
            // and yield the multiple-methods marker.
            differentPaymentTypes = paymentMethodType != null && !pmt.equals(paymentMethodType, false)
            paymentMethodType = pmt
        }

        if (paymentMethodType == null) {
            throw IllegalArgumentException()
        }
        // Mixed payment types collapse to the O payment method type name; otherwise the single
        // shared type is returned.
        return if (differentPaymentTypes) {
            MULTIPLE_PAYMENT_METHODS
        } else {
            paymentMethodType!!
        }
    }

    private fun validateOib(input: String?): Boolean {
        return input != null && OibValidator.checkOIB(input)
    }

    private fun getKeystore(certBytes: ByteArray, pass: CharArray): KeyStore {
        return Pkcs12KeyStoreLoader.loadPkcs12(certBytes, pass)
    }

    /**
     * The signed XML is placed unchanged inside a SOAP 1.1 body, so the signed content is not
     * altered by wrapping.
     */
    private fun applyEnvelope(signedXml: String): String {
        return """<?xml version="1.0" encoding="UTF-8"?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/">
<soapenv:Body>
$signedXml</soapenv:Body>
</soapenv:Envelope>"""
    }

    private fun applySignature(
        request: ReceiptRequest,
        privateKey: PrivateKey,
        certificate: X509Certificate
    ): SignedXml {
        // Format(0) writes the XML with no indentation, so the string given to SignedXml has no
        // added whitespace between elements.
        val xmlBuilder = Persister(Format(0))

        val xmlString = StringWriter()

        xmlBuilder.write(request, xmlString)

        return SignedXml(xmlString.toString(), privateKey, certificate)
    }

    private fun applyTipSignature(
        request: TipRequest,
        privateKey: PrivateKey,
        certificate: X509Certificate
    ): SignedXml {
        val xmlBuilder = Persister(Format(0))

        val xmlString = StringWriter()

        xmlBuilder.write(request, xmlString)

        return SignedXml(xmlString.toString(), privateKey, certificate)
    }

    fun getErrorNotifications(errorMessage: String?): FiscalizationError {
        // A null or empty message falls back to the generic fiscalization-failed string, so
        // callers always get a non-empty error.
        return errorMessage?.let {
            if (!errorMessage.isNullOrEmpty()) FiscalizationError(errorMessage)
            else getErrorNotifications(R.string.error_fiscalization_failed)
        } ?: getErrorNotifications(R.string.error_fiscalization_failed)
    }

    /**
     * The vararg overload formats the resource string only when parameters are given.
     */
    private fun getErrorNotifications(errorMsgId: Int, vararg params: String) =
        if (params.isNotEmpty())
            FiscalizationError(model.getString(errorMsgId, *params))
        else
            FiscalizationError(model.getString(errorMsgId))

    override fun isValidCert(certBytes: ByteArray, password: String): FiscalizationError? {
        try {
            val cs = password.toCharArray()
            val keystore = getKeystore(certBytes, cs)
            // The VAT id is parsed only to make the check fail for certificates without one; the
            // result is not kept.
            parseVatIdFromKeyStore(keystore)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Failed to parse certificate data. ${e.javaClass} ${e.message}")
            return exceptionToCertImportError(e)
        }

        return null
    }

    /**
     * Import-time certificate check: PKCS#12 parse, VAT extraction and display metadata.
     */
    fun validateImportCertificate(certBytes: ByteArray, password: String): ImportCertificateResult {
        val cs = password.toCharArray()
        // Elapsed-realtime timestamps split the import cost into keystore load, VAT parse and
        // metadata extraction for the performance log.
        val t0 = SystemClock.elapsedRealtime()
        try {
            val keystore = getKeystore(certBytes, cs)
            val t2a = SystemClock.elapsedRealtime()
            parseVatIdFromKeyStore(keystore)
            val t2b = SystemClock.elapsedRealtime()
            // Metadata is read from the already loaded keystore with the same password chars, so
            // the PKCS#12 data is not parsed a second time.
            val metadata = Pkcs12ImportMetadata.fromLoadedKeystore(keystore, cs)
            val t3 = SystemClock.elapsedRealtime()
            Log.i(
                LOG_PERF,
                "validateImportCertificate: api=${Build.VERSION.SDK_INT} size=${certBytes.size}B | " +
                    "getKeystore_incl_Pkcs12KeyStoreLoader=${t2a - t0}ms vat_parse=${t2b - t2a}ms " +
                    "metadata_from_keystore=${t3 - t2b}ms total_after_load=${t3 - t2a}ms " +
                    "total=${t3 - t0}ms"
            )
            return ImportCertificateResult.Success(metadata)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Import certificate validation failed. ${e.javaClass} ${e.message}")
            Log.i(
                LOG_PERF,
                "validateImportCertificate: FAILED after ${SystemClock.elapsedRealtime() - t0}ms api=${Build.VERSION.SDK_INT} size=${certBytes.size}B — see PKCS12 logs above",
            )
            return ImportCertificateResult.Failure(exceptionToCertImportError(e))
        }
    }

    private fun exceptionToCertImportError(e: Exception) =
        if (e.message == "PKCS12 key store mac invalid - wrong password or corrupted file.") {
            getErrorNotifications(R.string.fiscalization_wrong_pass_error)
        } else {
            getErrorNotifications(R.string.fiscalization_certificate_import_failed)
        }

    companion object {
        private const val LOG_TAG = "FiscalizerCro"
        private const val LOG_PERF = "FiscalCertPerf"
        private const val CRO_SHARED_PREFERENCES = "SHARED_PREFERENCES"
        private const val CERTIFICATE_NAME = "CERTIFICATE_NAME"
        private val MULTIPLE_PAYMENT_METHODS = PaymentMethodType.O.name
    }
}
