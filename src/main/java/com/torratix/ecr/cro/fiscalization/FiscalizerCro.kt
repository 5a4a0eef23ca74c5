/*
 * Fiscalizes Croatian receipts: fiscalize signs a receipt request with the PKCS#12 certificate and
 * posts it in a SOAP envelope, fiscalizeTip does the same for a tip, and fiscalizeMerInvoice
 * builds a UBL e-invoice with UblMerBuilder and sends it through MerBasicApi. Each runs a chain of
 * checks, such as fiscalization flags, payment type, company and cashier OIBs and receipt number
 * format, that report failure through the completion callback and return before any network call.
 * Results are kept in the receipt's fisc meta document via model.receiptProvider, which the MER
 * path keeps updating from background threads that poll the outbox. Certificate helpers re-parse
 * the PKCS#12 bytes on every call.
 */
package com.torratix.ecr.cro.fiscalization

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecr.cro.fiscalization.model.ReceiptRequest
import com.torratix.ecr.cro.fiscalization.model.TipRequest
import com.torratix.ecr.cro.fiscalization.providers.mer.MerBasicApi
import com.torratix.ecr.cro.fiscalization.providers.mer.MerError
import com.torratix.ecr.cro.fiscalization.providers.mer.MerErrorMapper
import com.torratix.ecr.cro.fiscalization.providers.mer.ubl.UblMerBuilder
import com.torratix.ecr.cro.paymentTypes.BankTransferPaymentType
import com.torratix.ecr.cro.paymentTypes.CardPaymentType
import com.torratix.ecr.cro.paymentTypes.CashPaymentType
import com.torratix.ecr.cro.paymentTypes.CheckPaymentType
import com.torratix.ecr.cro.paymentTypes.OtherPaymentType
import com.torratix.ecr.cro.paymentTypes.VirmanPaymentType
import com.torratix.ecr.cro.screenSettings.fiscalization2.Fiscalization2Prefs
import com.torratix.ecr.utils.NetworkConnection
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorEntity
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationError
import com.torratix.ecrmodel.fiscalization.FiscalizationTestModeWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTurnedOffWarning
import com.torratix.ecrmodel.fiscalization.Fiscalizer
import com.torratix.ecrmodel.fiscalization.MerRecipientNotFoundWarning
import com.torratix.ecrmodel.user.OibValidator
import java.io.StringWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.X509Certificate
import java.util.Calendar
import java.util.Date
import java.util.NoSuchElementException
import java.util.StringTokenizer
import kotlin.concurrent.thread
import kotlinx.coroutines.sync.Mutex
import org.bson.Document
import org.json.JSONArray
import org.json.JSONObject
import org.simpleframework.xml.core.Persister
import org.simpleframework.xml.stream.Format

/**
 * Configuration, providers, the current user and localized strings are all read through model when
 * each step runs, so a config change applies to the next fiscalization without rebuilding this
 * object.
 */
class FiscalizerCro(
    val model: Model
) : Fiscalizer() {

    /**
     * Only creates an empty BKS KeyStore object; KeyStore.getInstance does no loading, so a caller
     * must load it before reading aliases or entries. The PKCS#12 paths below use getKeystore
     * instead.
     */
    @Throws(KeyStoreException::class)
    override fun getKs(): KeyStore {
        return KeyStore.getInstance(BKS_KEYSTORE)
    }

    /**
     * Exposes the companion ID constant as this fiscalizer's identifier.
     */
    override val id = ID

    private val mutex = Mutex()
    private var writeCommandMutexOwnerName: String = ""
    private var writeCommandMutexOwnerTimestampInMillis: Long = 0L

    private var latestSuccessfulMerSyncAtIso: String? = null
    private var latestSuccessfulMerBusinessPremiseIdRaw: String? = null
    private var latestSuccessfulMerSoftwareCodeRaw: String? = null
    private var latestSuccessfulMerCertificateElectronicIdentificationRaw: String? = null
    private var latestSuccessfulMerPaymentDeviceIdentificationCodeRaw: String? = null

    private var fiscalPrinterPlu: String? = null

    // Maps a base unit code and its factor to the matching unit code, or null when no unit matches.
    private fun unitCodeFromBaseAndFactor(baseUnitCode: String, factorToBase: BigDecimal): String? {
        // Matches on the base code from mapMeasuringUnitIdToUblCode and picks the code whose size
        // relative to that base equals the factor. Example: base KGM with factor 0.001 gives GRM,
        // so 250 of that unit is sent as 250 GRM with the quantity unchanged; base MTQ with 0.001
        // gives LTR. A null result makes resolveMerQuantityUnit multiply the quantity into the
        // base unit instead.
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
                factorToBase.sameFactor("0.001") -> "LTR"
                factorToBase.sameFactor("0.000001") -> "MLT"
                else -> null
            }
            "HUR" -> when {
                factorToBase.sameFactor("24") -> "DAY"
                factorToBase.sameFactor("1") -> "HUR"
                // The minute and second factors must equal these rounded literals by value: a
                // stored factor of 0.0166666667 matches MIN, but 0.016666667 does not and falls
                // back to converting the quantity into hours.
                factorToBase.sameFactor("0.0166666667") -> "MIN"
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

    /**
     * Compares by numeric value, ignoring scale, so 1000, 1000.00 and 1E+3 are the same factor.
     * The literal is parsed on every call and would throw NumberFormatException if it were not a
     * number.
     */
    private fun BigDecimal.sameFactor(other: String): Boolean {
        return this.stripTrailingZeros().compareTo(other.toBigDecimal().stripTrailingZeros()) == 0
    }

    /**
     * Summary of one outbox query. isTerminal is what refreshMerStatusFromServer reports as done
     * when no signed document is fetched; a parse failure yields all nulls with isTerminal false,
     * so polling keeps going.
     */
    private data class MerOutboxState(
        val statusId: Int?,
        val statusName: String?,
        val updatedAt: String?,
        val isTerminal: Boolean,
    )

    /**
     * Quantity paired with the unit code it is expressed in; when the unit maps to a code of its
     * own the raw quantity is kept, otherwise the quantity has already been converted into the
     * base unit.
     */
    private data class MerQuantityUnit(
        val quantity: BigDecimal,
        val unitCode: String,
    )

    /**
     * Synchronized on this instance like fiscalizeMerInvoice, so the two never overlap on one
     * fiscalizer, while fiscalizeTip carries no lock. The completion callback is invoked directly
     * in the method body, also after the post returns, so it runs on the caller's thread before
     * the method returns.
     */
    @Synchronized
    override fun fiscalize(receipt: ReceiptEntity, receiptNumber: String?, closeDate: Date?,
                           certBytes: ByteArray?,
                           completion: ((Document?, Error?) -> Unit)?) {

        /**
         * A receipt without an id cannot be used to look up payments, lines or meta, so it is
         * rejected first.
         */
        val receiptId = receipt._id
        if (receiptId == null) {
            completion?.invoke(null, getErrorNotifications(R.string.error_receipt_missing_id))
            return
        }

        // --- Payment total check ---
        val payments = model.receiptProvider.getPayments(receiptId)
                .fold(BigDecimal.ZERO) { sum, payment -> sum.add(payment.rate ?: BigDecimal.ZERO) }
        /**
         * Payments with a null rate count as zero. The sum and the receipt total are each rounded
         * once to cents with HALF_UP before comparing: payments 10.004 and 5.001 sum to 15.005,
         * round to 15.01 and match a total of 15.01.
         */
        val total = payments.setScale(2, RoundingMode.HALF_UP)
        val subtotal = receipt.total.setScale(2, RoundingMode.HALF_UP)
        if (subtotal.compareTo(total) != 0) {
            // The caller is notified before the error is stored. The entity is written only when
            // the latest stored error for this receipt has different content, compared
            // case-sensitively, so repeated attempts on the same mismatch add no entries; with no
            // earlier error the null-safe equals is false and the entity is saved.
            completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))
            val fiscalizationErrorEntity = FiscalizationErrorEntity(EntityId(), receiptId, Date(),
                    "Payments not matching receipt total")
            val previousError = model.fiscalizationErrorProvider.getFiscalizationError(receiptId)
            if (!previousError?.content.equals(fiscalizationErrorEntity.content, false)) {
                model.fiscalizationErrorProvider.saveFiscalizationError(fiscalizationErrorEntity)
            }
            return
        }

        // --- Journal check ---
        if (!checkJournalTotals(receipt, receiptId)) {
            // When the journals do not balance, the same journal error is reported whether or not
            // it is new; the entity is saved only if the last stored error for this receipt has
            // other content.
            val fiscalizationError = FiscalizationErrorEntity(EntityId(), receiptId, Date(),
                    "Journals not matching receipt total")
            val previousError = model.fiscalizationErrorProvider.getFiscalizationError(receiptId)
            if (previousError?.content.equals(fiscalizationError.content, false)) {
                completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))
                return
            }
            val previousError1 = model.fiscalizationErrorProvider.getFiscalizationError(receiptId)
            if (previousError1?.content.equals(fiscalizationError.content, false)) {
                completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))
                return
            }
            model.fiscalizationErrorProvider.saveFiscalizationError(fiscalizationError)
            completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))
            return
        }

        /**
         * A missing isVatPayer counts as a non-VAT payer. getConfig()!! throws when no
         * configuration is loaded, and the later config reads in this method rely on the same.
         */
        val vatPayer = model.configService.getConfig()!!.company.isVatPayer ?: false

        // --- Fiscalization on/off check ---
        if (model.configService.getConfig()!!.fiscalization.fiscalisationOn != true ||
                receipt.fisc_meta?.get("fiscOff") == 1) {
            // Reached when fiscalisationOn is anything but true, null included, or the receipt's
            // meta holds fiscOff equal to the Int 1; a stored Long or Double 1 does not match. The
            // receipt is marked not fiscalizable and the caller gets a fiscOff document with a
            // warning rather than an error.
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(Document("fiscOff", 1), FiscalizationTurnedOffWarning(model.applicationContext
                    .getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)))
            return
        }

        if (receipt.isTrainingReceipt() == true || (model.settingsProvider.trainingMode &&
                        receipt.receiptType != ReceiptEntity.Companion.ReceiptType.RECEIPT)) {
            // Training receipts are never sent; in training mode every receipt type other than
            // RECEIPT is also skipped, while plain RECEIPT types still go on to fiscalization.
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(Document("fiscOff", 1), FiscalizationTestModeWarning(model.applicationContext
                    .getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)))
            return
        }

        var tipoPago = ""
        try {
            // findPaymentMethodType throws NullPointerException when the receipt has no payments
            // or a payment method or its type cannot be found, which maps to the missing-method
            // message below. Plain type names are then turned into fiscalization IDs; a name not
            // listed, such as MULTIPLE_PAYMENT_METHODS, passes through unchanged.
            tipoPago = findPaymentMethodType(receipt)

            tipoPago = when (tipoPago) {
                "Cash" -> CashPaymentType.FISCALIZATION_ID
                "Card" -> CardPaymentType.FISCALIZATION_ID
                "Cheque" -> CheckPaymentType.FISCALIZATION_ID
                "Bank transfer" -> BankTransferPaymentType.FISCALIZATION_ID
                OtherPaymentType.ID -> OtherPaymentType.FISCALIZATION_ID
                "Virman" -> VirmanPaymentType.FISCALIZATION_ID
                else -> tipoPago
            }
        } catch (err: NullPointerException) {
            completion?.invoke(null, getErrorNotifications(R.string.error_payment_method_missing))
            return
        } catch (err: IllegalArgumentException) {
            // IllegalArgumentException comes from findPaymentMethodType ending with no type; the
            // message shows the receipt's payment filter, or a dash when it has none.
            completion?.invoke(null, getErrorNotifications(R.string.error_invalid_payment_method_type, receipt.paymentMethodFilter ?: "-"))
            return
        }

        // --- Virman (bank transfer) fiscalization turned off ---
        if (tipoPago == VirmanPaymentType.FISCALIZATION_ID) {
            // Virman payments are never fiscalized here: the receipt is marked not fiscalizable
            // and reported with the test-mode warning type carrying the turned-off text.
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(Document("fiscOff", 1), FiscalizationTestModeWarning(model.applicationContext
                    .getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)))
            return
        }

        /**
         * True only for a bank transfer to a domestic business client by a company that is not a
         * VAT payer; such receipts are skipped below.
         */
        val isBankTransferAndDomesticAndNotVatPayer = tipoPago == BankTransferPaymentType.FISCALIZATION_ID &&
                (receipt.clientType == ClientType.BUSINESS) &&
                (receipt.companyType == CompanyType.DOMESTIC) &&
                !vatPayer

        /**
         * Every receipt to a foreign business client is skipped, whatever the payment type.
         */
        val isForeign =
                (receipt.clientType == ClientType.BUSINESS) &&
                        (receipt.companyType == CompanyType.FOREIGN)

        if (isBankTransferAndDomesticAndNotVatPayer) {
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(Document("fiscOff", 1), FiscalizationTestModeWarning(model.applicationContext
                    .getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)))
            return
        }

        if (isForeign) {
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(Document("fiscOff", 1), FiscalizationTestModeWarning(model.applicationContext
                    .getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)))
            return
        }

        // --- Card payment fiscalization config check ---
        if (receipt.fiscalizable == false &&
                model.configService.getConfig()!!.fiscalization.fiscalizeReceiptPaidByCard == true) {
            // A receipt already marked not fiscalizable while card receipts are configured to be
            // fiscalized comes back as fiscOff, but with an error instead of a warning, and the
            // flag is left as it is.
            completion?.invoke(Document("fiscOff", 1), getErrorNotifications(R.string.
            fiscalization_fiscalization_for_receipt_paid_by_card_is_inactive)
            )
            return
        }

        if (receipt.fiscalizable == null) {
            // A receipt with no decision yet is marked fiscalizable before the certificate checks,
            // so a later failure in this method leaves it marked fiscalizable.
            model.receiptProvider.setFiscalizable(receiptId, true)
        }

        /**
         * Both the stored password and the certificate bytes passed in are required; either one
         * missing gives the not-found message.
         */
        val certificatePassword = model.fiscalizationService.getCertificatePassword()
        if (certificatePassword == null || certBytes == null) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_cert_not_found))
            return
        }

        val nombreCert = getCertificateName(model)
        /**
         * The certificate name is read from shared preferences and only checked for presence; its
         * text plays no other part in fiscalization.
         */
        if (nombreCert == null || nombreCert.isEmpty()) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_cert_not_found))
            return
        }

        /**
         * isValidCert loads the PKCS#12 bytes and reads the certificate subject; any exception,
         * such as a wrong password, rejects the certificate before keys are read.
         */
        val err = isValidCert(certBytes, certificatePassword)

        if (err != null) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_cert_not_valid))
            return
        }

        // --- Certificate credentials ---
        val credentials = certificatePassword.toCharArray()
        /**
         * getPrivateKey, getCertificate and the later getKeystore each parse the PKCS#12 bytes
         * again, so after isValidCert the same file is loaded three more times in this method.
         */
        val privateKey = getPrivateKey(certBytes, credentials)

        // --- Certificate expiry check ---
        val cert = getCertificate(certBytes, certificatePassword.toCharArray())
        /**
         * isCertificateExpired answers true when reading the date throws; a null certificate
         * counts as not expired here and is caught by the null check that follows.
         */
        val expired = cert?.let { isCertificateExpired(it) } ?: false
        if (cert != null && expired) {
            completion?.invoke(null, getErrorNotifications(R.string.cert_expired_msg))
            return
        }

        if (privateKey == null || cert == null) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error))
            return
        }

        // --- Company ID check ---
        val companyId = getCompanyId(receipt)

        /**
         * getCompanyId prefers a VAT id already stored in the receipt's meta over the config; a
         * missing, empty or non-String value gives the certificate error.
         */
        if (companyId !is String || companyId.isEmpty()) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error))
            return
        }

        var pos: String? = null
        var est: String? = null
        var nombre: String? = null

        try {
            // Receipt numbers have the form ordinal/establishment/POS: "15/SHOP1/2" yields nombre
            // 15, est SHOP1 and pos 2. A null number makes StringTokenizer throw
            // NullPointerException and fewer than three parts throw NoSuchElementException; both
            // are swallowed and leave a null that fails the check below. Extra parts, as in
            // "15/SHOP1/2/9", are ignored.
            val info = StringTokenizer(receiptNumber, "/")
            nombre = info.nextToken()
            est = info.nextToken()
            pos = info.nextToken()

        } catch (e: NullPointerException) {
        } catch (e: NoSuchElementException) {
        }

        if (est == null || pos == null || nombre == null) {
            completion?.invoke(null, getErrorNotifications(R.string.err_invalid_receipt_number))
            return
        }

        /**
         * BigDecimal.compareTo returns exactly -1, 0 or 1, so totals above 999999999999.99 or
         * below its negative are rejected, while both bounds themselves pass.
         */
        val compare = receipt.total.compareTo(BigDecimal("999999999999.99"))
        val compareNegative = receipt.total.compareTo(BigDecimal("999999999999.99").negate())

        if (compare == 1 || compareNegative == -1) {
            // manage the error using a Callback
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_total_amount_overflow))
            return
        }

        val location = model.configService.getConfig()!!.establishment
        val isEuResident = model.configService.getConfig()!!.company.euResident ?: false
        val responsiblePerson = location.responsiblePerson

        val posTime = Date()
        /**
         * The cashier is the config user whose id matches the current user's hex id; without a
         * logged-in user or a Croatian localization the tin stays null and fails OIB validation
         * further down.
         */
        val cashier = model.userService.getCurrentUser()?._id?.toHexString()
                ?.let { model.configService.getConfig()!!.users.getUser(it) }

        val tin = cashier?.croatiaLocalization?.oib

        val paragon = receipt.croatiaReceiptEntity?.paragon

        /**
         * The raw stored value is copied into the meta, while the request flag test is true only
         * for a stored Boolean true; any other value, or none, gives false.
         */
        val firstSendAttempted = receipt.fisc_meta?.get("firstSendAttempted")
        @Suppress("UNCHECKED_CAST")
        val test = firstSendAttempted as? Boolean ?: false

        /**
         * A testMode value stored on the receipt wins over the current config, even when it is
         * false; only when none is stored is the config flag used, with null meaning false.
         */
        @Suppress("UNCHECKED_CAST")
        val testMode = (receipt.fisc_meta?.get("testMode")
                ?: (model.configService.getConfig()!!.fiscalization.testMode == true))
        val lines = model.receiptLineProvider.find(receiptId).toList()
        val listVat = model.configService.getConfig()!!.vats.getAllVats()
        val vatlabels: MutableList<String> = ArrayList()
        for (vat in listVat) {
            if (vat.label != null) {
                vatlabels.add(vat.label!!)
            }
        }

        /**
         * The names of all TaxTypes values are handed to CreateTaxes as the tax types to build.
         */
        val taxTypes: MutableList<String> = ArrayList()
        for (type in TaxTypes.values()) {
            taxTypes.add(type.name)
        }

        /**
         * CreateTaxes groups the lines' taxes; an unreadable line and an invalid VAT each stop
         * fiscalization with their own message, the latter including the exception text.
         */
        val taxes = try {
            CreateTaxes(lines, taxTypes, vatPayer, model)
        } catch (ex: ReceiptLinesReadError) {
            completion?.invoke(null, getErrorNotifications(R.string.err_receipt_line_error))
            return
        } catch (ex: InvalidVATError) {
            completion?.invoke(null, getErrorNotifications(R.string.err_invalid_tax, ex.message ?: "-"))
            return
        }

        /**
         * The plain as cast gives null for a missing value but throws ClassCastException when a
         * non-String value is stored under this key.
         */
        val issuerCode = receipt.fisc_meta?.get("issuerProtectionCode") as String?
        Log.d("FiscalizerCro", "issuerCode " + issuerCode)

        val cashierName = model.userService.getCurrentUser()?.name
        val business = receipt.partnerId?.let { PartnerAdapter().findPartnerById(it) }

        /**
         * A buyer id already in the meta is kept; otherwise the receipt's partner company id is
         * used, then the company id of the partner record.
         */
        var buyerId = receipt.fisc_meta?.get("buyerId")
        if (receipt.fisc_meta == null || buyerId == null) {
            buyerId = receipt.partnerCompanyId ?: business?.companyId
        }

        Log.v(this::class.java.name, "making fisc meta")
        /**
         * Both OIBs are checked with OibValidator only after the taxes are built, so tax errors
         * are reported ahead of malformed ids.
         */
        if (!validateOib(companyId)) {
            completion?.invoke(null, getErrorNotifications(R.string.companyid_invalid_format))
            return
        }

        if (!validateOib(tin)) {
            completion?.invoke(null, getErrorNotifications(R.string.cashier_tin_invalid_format))
            return
        }

        /**
         * Document.append replaces an existing key, so a repeated key keeps its last value, and
         * issuerProtectionCode is replaced again once the request is built. This meta reaches the
         * receipt only when the post succeeds or is offline.
         */
        val meta: Document = Document()
                .append("companyVATId", companyId)
                .append("cashierTin", tin)
                .append("establishmentMark", est)
                .append("posMark", pos)
                .append("firstSendAttempted", firstSendAttempted)
                .append("posTime", posTime)
                .append("vat_payer", vatPayer)
                .append("euResident", isEuResident)
                .append("testMode", testMode)
                .append("firstSendAttempted", firstSendAttempted)
                .append("buyerId", buyerId)
                .append("issuerProtectionCode", issuerCode)
                .append("responsible_person", responsiblePerson)
        if (cashierName != null) meta.append("cashierName", cashierName)
        Log.v(this::class.java.name, "CREATE REQUEST https://cis.porezna-uprava.hr:8449/FiskalizacijaService")
        /**
         * VAT payers send the total rebuilt from the tax groups by getTotalFromTaxes; others send
         * the receipt total as it is.
         */
        val fiscalTotal = if (vatPayer) getTotalFromTaxes(taxes.taxes) else receipt.total
        /**
         * The buyer OIB is only considered for receipts with a partner, as decided by
         * shouldSendBuyerOibOnFiscalization; it is the partner VAT id, else the partner record's
         * company id.
         */
        val buyerOib = if (shouldSendBuyerOibOnFiscalization(receipt)) receipt.partnerVatId ?: business?.companyId else null
        /**
         * Bank transfer requests carry no buyer OIB, whatever the check above decided.
         */
        val buyerOibParam = if (tipoPago == BankTransferPaymentType.FISCALIZATION_ID) null else buyerOib
        /**
         * A missing close date is replaced by the current time; ReceiptFactory.create also
         * receives the private key together with the issuer code stored in meta.
         */
        val receiptRequest = ReceiptFactory.create(companyId, tin, vatPayer, closeDate
                ?: Date(), posTime, nombre, est, pos,
                taxes.taxes, fiscalTotal, tipoPago, paragon, test, issuerCode, privateKey, buyerOibParam)

        /**
         * The issuer protection code from the built request replaces the stored one, so the saved
         * meta matches what was signed and sent.
         */
        meta.append("issuerProtectionCode", receiptRequest.receipt.issuerProtectionCode)
        val requestIssuerCode = receiptRequest.receipt.issuerProtectionCode
        Log.d("FiscalizerCro", "issuerCode 33  " + requestIssuerCode)

        Log.v(this::class.java.name, "Apply sign")
        /**
         * The request is written by Simple XML and signed with the certificate's key; a keystore,
         * signature or XML flag on the result stops with the certificate error before anything is
         * posted.
         */
        val signedXml = applySignature(receiptRequest, privateKey, cert)
        Log.d(this::class.java.name, signedXml.result)

        if (signedXml.hasKeystoreError || signedXml.hasSignatureError || signedXml.hasXmlError) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error))
            return
        }

        val rec = applyEnvelope(signedXml.result)
        Log.d("FiscalizerCro", "receipt xml " + rec)

        val keystore = getKeystore(certBytes, certificatePassword.toCharArray())

        /**
         * A freshly loaded keystore and the password go to PostInvoice with the enveloped XML; a
         * returned jir is stored in meta under the fik key only when it is non-empty.
         */
        val post = PostInvoice("https://cis.porezna-uprava.hr:8449/FiskalizacijaService", rec, keystore, certificatePassword)
        val responseInvoice = post.getReceiptResponse()
        val fik = responseInvoice?.jir
        if (!fik.isNullOrEmpty()) {
            meta.append("fik", fik)
        }

        /**
         * With saveFiscalizationMessages on, the request and the raw response are stored as a log
         * entity with no error text, next to any real error entities.
         */
        if (model.configService.getConfig()!!.fiscalization.saveFiscalizationMessages == true) {
            val messageLogEntity = FiscalizationErrorEntity(EntityId(), receiptId, Date(), "", rec, post.result)
            model.fiscalizationErrorProvider.saveFiscalizationError(messageLogEntity)
        }

        /**
         * When the Application has useTestFragment set, one more entry is stored whose content is
         * the receipt number, with the same request and response.
         */
        if ((model.applicationContext as? Application)?.useTestFragment == true) {
            val testMessageLogEntity = FiscalizationErrorEntity(EntityId(), receiptId, Date(), receiptNumber, rec, post.result)
            model.fiscalizationErrorProvider.saveFiscalizationError(testMessageLogEntity)
        }

        Log.d("FiscalizerCro", "RECEIPT RESPONSE " + responseInvoice)
        Log.v(this::class.java.name, "Invoice post done")
        Log.v(this::class.java.name, post.result ?: "No data in input stream from server")

        /**
         * Service errors are joined as "code: message" lines, one newline-ended line per error;
         * without an error list the post's own errorResponse is used, and null means no error.
         */
        val error = if ((responseInvoice?.errors?.errors != null) && !(responseInvoice.errors?.errors!!.isEmpty())) {
            val errorMessage = StringBuilder()
            responseInvoice?.errors?.errors?.forEach { ex ->
                errorMessage.append(ex.errorCode).append(": ").append(ex.errorMessage).append('\n')
            }
            if (errorMessage.isNotEmpty()) errorMessage.toString() else null
        } else post.errorResponse

        Log.v(this::class.java.name, error ?: "No error response")
        /**
         * An error only fails the receipt when the post was online; offline, the error is passed
         * over, the meta is stored and a connection warning is returned.
         */
        if (error != null && !post.isOffline) {
            val fiscalizationErrorEntity = FiscalizationErrorEntity(EntityId(), receiptId, Date(), error.toString())
            model.fiscalizationErrorProvider.saveFiscalizationError(fiscalizationErrorEntity)
            completion?.invoke(null, getErrorNotifications(error))
            return
        } else {
            // The meta is stored on the receipt before the callback runs.
            model.receiptProvider.setFiscMeta(receiptId, meta)
            if (post.isOffline) {
                completion?.invoke(meta, ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline)))
            } else {
                completion?.invoke(meta, null)
            }

            return
        }
    }

    /**
     * Croatian fiscalization flow for a MER e-invoice: validates the receipt,
     * builds the fiscal metadata document, builds the UBL invoice and sends it,
     * then records the outcome.
     */
    @Synchronized
    override fun fiscalizeMerInvoice(
        receipt: ReceiptEntity,
        receiptNumber: String?,
        closeDate: Date?,
        completion: ((Document?, Error?) -> Unit)?
    ) {
        // 0) Normalizuj ID računa (lijepa poruka ako fali)
        val receiptId = receipt._id ?: run {
            completion?.invoke(null, getErrorNotifications(R.string.error_receipt_missing_id))
            return
        }

        // === VALIDACIJE (uplate/journal) ===
        var totalPaymentsAmount = BigDecimal.ZERO
        // Unlike fiscalize, this rounds to cents after every payment: payments 0.004 and 0.004
        // give 0.00 here, whereas rounding once at the end would give 0.01. Null rates count as
        // zero.
        model.receiptProvider.getPayments(receiptId).forEach {
            totalPaymentsAmount = totalPaymentsAmount.add(it.rate ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        }
        if (receipt.total.setScale(2, RoundingMode.HALF_UP).compareTo(totalPaymentsAmount) != 0) {
            val errorMessage = "Payments not matching receipt total"
            completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))

            val error = FiscalizationErrorEntity(EntityId(), receiptId, Date(), errorMessage)
            // The callback has already run; the error entity is skipped when the last stored error
            // for the receipt has the same content.
            if (model.fiscalizationErrorProvider.getFiscalizationError(receiptId)?.content.equals(error.content)) {
                return
            } else {
                model.fiscalizationErrorProvider.saveFiscalizationError(error)
            }
            return
        }

        // The journal error is reported on every attempt but stored only when the last stored
        // error for the receipt differs.
        if (!checkJournalTotals(receipt, receiptId)) {
            val errorMessage = "Journals not matching receipt total"
            val error = FiscalizationErrorEntity(EntityId(), receiptId, Date(), errorMessage)
            if (model.fiscalizationErrorProvider.getFiscalizationError(receiptId)?.content.equals(error.content)) {
                completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))
                return
            } else if (model.fiscalizationErrorProvider.getFiscalizationError(receiptId)?.content.equals(error.content)) {
                completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))
                return
            } else {
                model.fiscalizationErrorProvider.saveFiscalizationError(error)
            }
            completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))
            return
        }

        // === PROVJERE FISKALIZACIJE (flagovi, test mode, payment method) ===
        if (model.configService.config.fiscalization.fiscalisationOn != true || receipt.fisc_meta?.get("fiscOff") == 1) {
            // As in fiscalize, anything but fiscalisationOn true, or a stored Int fiscOff of 1,
            // marks the receipt not fiscalizable and returns fiscOff with a warning.
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(
                Document("fiscOff", 1),
                FiscalizationTurnedOffWarning(
                    model.applicationContext.getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)
                )
            )
            return
        }
        if (receipt.isTrainingReceipt() == true || (model.settingsProvider.trainingMode && receipt.receiptType != ReceiptEntity.Companion.ReceiptType.RECEIPT)) {
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(
                Document("fiscOff", 1),
                FiscalizationTestModeWarning(
                    model.applicationContext.getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)
                )
            )
            return
        }

        // Only the exceptions of findPaymentMethodType matter here: no payments or a failed method
        // lookup gives the missing-method message, no type the invalid-type one. No payment type
        // is excluded from this path the way Virman or some bank transfers are in fiscalize.
        try {
            if (findPaymentMethodType(receipt) == "Bank transfer") {
                BankTransferPaymentType.FISCALIZATION_ID
            }
        } catch (e: NullPointerException) {
            completion?.invoke(null, getErrorNotifications(R.string.error_payment_method_missing))
            return
        } catch (e: IllegalArgumentException) {
            completion?.invoke(
                null,
                getErrorNotifications(R.string.error_invalid_payment_method_type, receipt.paymentMethodFilter ?: "-")
            )
            return
        }

        // The company VAT id serves both as the supplier OIB in the invoice and as the id checked
        // by validateOib below.
        val companyId = getCompanyId(receipt)
        if (companyId !is String || companyId.isEmpty()) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error))
            return
        }

        // broj računa u obliku "broj/oznaka poslovnog prostora/oznaka naplatnog uređaja"
        var receiptOrdinal: String? = null
        var isin: String? = null
        var markPOS: String? = null

        // Same ordinal/establishment/POS split as fiscalize; the parts go into the meta, while the
        // whole receipt number becomes the invoice number.
        try {
            val token = StringTokenizer(receiptNumber, "/")
            receiptOrdinal = token.nextToken()
            isin = token.nextToken()
            markPOS = token.nextToken()
        } catch (_: NullPointerException) {
        } catch (_: NoSuchElementException) {
        }
        if (receiptOrdinal == null || isin == null || markPOS == null) {
            completion?.invoke(null, getErrorNotifications(R.string.err_invalid_receipt_number))
            return
        }

        if (receipt.total.compareTo(BigDecimal("999999999999.99")) == 1 ||
            receipt.total.compareTo(BigDecimal("999999999999.99").negate()) == -1
        ) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_total_amount_overflow))
            return
        }

        val configCompany = model.configService.config.company
        // Null company flags count as false.
        val isVatPayer = configCompany.isVatPayer == true
        val euResident = configCompany.euResident == true

        val responsible_person = model.configService.config.establishment.responsiblePerson
        val posTime = Date()
        val currentUser = model.userService.currentUser
        val userId = currentUser?._id?.toHexString()
        // The cashier's OIB is found as in fiscalize and fails OIB validation when the user or its
        // localization is missing.
        val user = if (currentUser != null && userId != null)
            model.configService.config.users.getUser(userId)
        else null
        val oib = user?.croatiaLocalization?.oib
        val firstSendAttempted = receipt.fisc_meta?.get("firstSendAttempted")
        val testMode = receipt.fisc_meta?.get("testMode")
            ?: (model.configService.config.fiscalization.testMode == true)

        // VAT mapping
        val receiptLines = model.receiptLineProvider.find(receiptId).toList()
        val vatLabels = model.configService.config.vats.getAllVats()
            .mapNotNull { it.label }

        val taxTypes = TaxTypes.values()
            .map { it.name }

        val vatTags = try {
            CreateTaxes(receiptLines, taxTypes, isVatPayer, model)
        } catch (e: ReceiptLinesReadError) {
            completion?.invoke(null, getErrorNotifications(R.string.err_receipt_line_error))
            return
        } catch (e: InvalidVATError) {
            completion?.invoke(null, getErrorNotifications(R.string.err_invalid_tax, e.message ?: "-"))
            return
        }

        val cashierName = model.userService.currentUser?.name
        val buyer = receipt.partnerId?.let { PartnerAdapter().findPartnerById(it) }
        // Same precedence as fiscalize: stored buyerId, then the receipt's partner company id,
        // then that of the partner record.
        val buyerId = receipt.fisc_meta?.get("buyerId")
            ?: receipt.partnerCompanyId
            ?: buyer?.companyId

        Log.v(javaClass.name, "making fisc meta")

        if (!validateOib(companyId)) {
            completion?.invoke(null, getErrorNotifications(R.string.companyid_invalid_format))
            return
        }
        if (!validateOib(oib)) {
            completion?.invoke(null, getErrorNotifications(R.string.cashier_tin_invalid_format))
            return
        }

        // 1) osnovni fiscMeta
        val fiscMeta = Document()
            .append("companyVATId", companyId)
            .append("cashierTin", oib)
            .append("establishmentMark", isin)
            .append("posMark", markPOS)
            .append("firstSendAttempted", firstSendAttempted)
            .append("posTime", posTime)
            .append("vat_payer", isVatPayer)
            .append("euResident", euResident)
            .append("testMode", testMode)
            .append("firstSendAttempted", firstSendAttempted)
            .append("buyerId", buyerId)
            .append("responsible_person", responsible_person)
        // Unlike fiscalize, this meta holds no issuer protection code and no fik. Several exits
        // below write it to the receipt, each adding its own merState.
        cashierName?.let { fiscMeta.append("cashierName", it) }

        Log.v(javaClass.name, "CREATE REQUEST https://cis.porezna-uprava.hr:8449/FiskalizacijaService")

        // ==================== MER + UBL tok ====================

        // ---- 1) Ako je fiscalizable == false, a fiskalizacija kartičnih računa uključena → preskoči
        if (receipt.fiscalizable == false &&
            model.configService.config.fiscalization.fiscalizeReceiptPaidByCard == true) {

            // As in fiscalize, a receipt marked not fiscalizable with card fiscalization on
            // returns fiscOff with an error; here the check runs only after the fiscal meta is
            // built.
            completion?.invoke(
                Document("fiscOff", 1),
                getErrorNotifications(R.string.fiscalization_fiscalization_for_receipt_paid_by_card_is_inactive)
            )
            return
        }

        // ---- 2) Ako receipt.isFiscalizable == null → INICIJALIZACIJA na true
        if (receipt.fiscalizable == null) {
            // Marked fiscalizable before the UBL is built; the missing-KPD, UBL-build,
            // max-attempt, recipient and non-retryable send failures below set it back to false.
            model.receiptProvider.setFiscalizable(receiptId, true)
        }

        // --- Podaci poslovnog subjekta (Supplier) iz config-a
        val supplierName = model.configService.config.company.name?:""
        val supplierTax = companyId
        val supplierStreet = model.configService.config.company.streetName
        val supplierCity = model.configService.config.company.city
        val supplierZip  = model.configService.config.company.zip
        // The supplier party takes the validated company id as its OIB and fixes the country to
        // HR.
        val supplier = UblMerBuilder.Party(
            name = supplierName,
            oib = supplierTax,
            street = supplierStreet,
            city = supplierCity,
            postalCode = supplierZip,
            countryCode = "HR",
            email = "",
            phone = ""
        )

        // --- Kupac iz PartnerEntity (ako postoji)
        val buyerName  = buyer?.name ?: receipt.partnerName ?: "Kupac"
        val buyerTax   = receipt.partnerVatId
        val buyerStreet= buyer?.addressLine1
        val buyerCity  = buyer?.city
        val buyerZip   = buyer?.zipCode
        val buyerEmail = buyer?.email
        val buyerPhone = buyer?.phone

        // Without a partner record the buyer has only the receipt's partner name, or the literal
        // default name, and its VAT id; address, email and phone are then null. The country is HR
        // in every case. The currency below prefers the base currency, then the code used on the
        // receipt, then EUR.
        val customer = UblMerBuilder.Party(
            name = buyerName,
            oib = buyerTax,
            street = buyerStreet,
            city = buyerCity,
            postalCode = buyerZip,
            countryCode = "HR",
            email = buyerEmail,
            phone = buyerPhone
        )

        // valuta
        val currency = receipt.baseCurrency
            ?: receipt.currencyUsedCode
            ?: "EUR"

        // ===== 2) Linije + akumulatori =====
        val taxLines = mutableListOf<TmpLine>()
        // Fee charges are summed per (fee VAT category, fee name) key; the linked map keeps the
        // order in which keys first appear, which becomes the order of the document charges.
        val docChargeBuckets = linkedMapOf<TmpDocChargeKey, BigDecimal>() // (catCode, reason)
        var consumptionFeeTotal = BigDecimal.ZERO

        // ===== 3) Obrada linija =====
        receiptLines.forEachIndexed { idx, rl ->
            val qtySigned = rl.quantity ?: BigDecimal.ONE
            // A missing quantity counts as one; zero-quantity lines are dropped before any other
            // work, so they never need a KPD code.
            if (qtySigned.signum() == 0) return@forEachIndexed

            val name  = rl.description ?: "Stavka ${idx + 1}"
            val muId  = rl.journalEntryItem?.measuringUnitId
            muId?.let { model.configService.config.measuringUnit.getMeasuringUnit(it) }
            // resolveMerQuantityUnit may convert the quantity into the base unit, so qty and unit
            // can differ from the line's own values, while the signed raw quantity is still used
            // for the fee below.
            val qUnit = resolveMerQuantityUnit(muId, qtySigned)
            val unit  = qUnit.unitCode
            val qty   = qUnit.quantity
            // extractKpdCode normalizes the first token of the classification, e.g. "1.2
            // Beverages" becomes 01.2; anything not shaped as two digits plus dot groups of one or
            // two digits gives null.
            val kpd   = extractKpdCode(rl.productClassification)
            val sId   = rl.productCode
            val feeVatCategory = rl.journalEntryItem?.feeVatCategory
            val feeName   = rl.journalEntryItem?.feeName

            // The return inside run leaves fiscalizeMerInvoice itself, not just this lambda, so no
            // later line is looked at and no UBL is built.
            kpd ?: run {
                // nema KPD klasifikacije → spremi fiscMeta, isključi fiskalizaciju i vrati grešku
                model.receiptProvider.setFiscMeta(receiptId, fiscMeta)
                model.receiptProvider.setFiscalizable(receiptId, false)
                completion?.invoke(null, getErrorNotifications("Artikl '$name' nema ispravnu KPD klasifikaciju"))
                return
            }

            // --- jednotni popusti iz linije ---
            var lineDiscountAbs = BigDecimal.ZERO
            // Absolute values of the amount and percent discount totals are added, so a discount
            // journal stored as a negative number still adds a positive amount.
            rl.journalEntryAmountDiscount?.total?.let { amt ->
                if (amt != BigDecimal.ZERO) lineDiscountAbs = lineDiscountAbs.add(amt.abs())
            }
            rl.journalEntryPercentDiscount?.total?.let { amt ->
                if (amt != BigDecimal.ZERO) lineDiscountAbs = lineDiscountAbs.add(amt.abs())
            }

            // --- naknada (fee) za liniju ---
            val feeForLine = rl.journalEntryItem?.fee?.multiply(qtySigned) ?: BigDecimal.ZERO

            // For VAT payers each nonzero fee goes into consumptionFeeTotal and into its bucket; a
            // category written as #pp# becomes PP, and a blank category or name becomes a null key
            // part. Buckets are rounded to cents after each addition.
            if (isVatPayer && feeForLine.signum() != 0) {
                consumptionFeeTotal = consumptionFeeTotal.add(feeForLine)

                val catKey = feeVatCategory?.trim()?.takeIf { it.isNotEmpty() }
                    ?.removePrefix("#")?.removeSuffix("#")?.uppercase()
                val reasonKey = feeName?.trim()?.takeIf { it.isNotEmpty() }

                val key = TmpDocChargeKey(catKey, reasonKey)
                val prev = docChargeBuckets[key] ?: BigDecimal.ZERO
                docChargeBuckets[key] = prev.add(feeForLine).setScale(2, RoundingMode.HALF_UP)
            }

            if (!isVatPayer) {
                // ===== Paušalist =====
                // net (paušal + total + rounding, bez poreza)
                var netAmount = (rl.journalEntryItem?.total ?: BigDecimal.ZERO)
                    .add(feeForLine)
                    .add(rl.journalEntryRounding?.total ?: BigDecimal.ZERO)
                // Net is item total plus fee plus rounding, e.g. 10.00 + 0.50 - 0.01 = 10.49, sent
                // as category Z at 0%; a line netting to zero is left out of the invoice.
                if (netAmount.compareTo(BigDecimal.ZERO) == 0) return@forEachIndexed
                taxLines += TmpLine(
                    name = name,
                    quantity = qty,
                    unit = unit,
                    net = netAmount.setScale(2, RoundingMode.HALF_UP),
                    vatCategoryCode = "Z",
                    vatRatePercent = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP),
                    sellerItemId = sId,
                    kpdCode = kpd,
                    discountAmount = lineDiscountAbs.setScale(2, RoundingMode.HALF_UP),
                    feeVatCategory = feeVatCategory,
                    feeNameAsReason = feeName
                )
            } else {
                // ===== PDV obveznik =====
                val vatRows = rl.journalEntryVats.orEmpty()
                    .filter { vat -> vat.account?.contains("CROVAT") == true }

                // VAT payers take the line net from the tax bases of the line's CROVAT VAT
                // journals only; other VAT journals play no part.
                val baseFromVat: BigDecimal = vatRows.fold(BigDecimal.ZERO) { acc, vat ->
                    acc.add(vat.taxBase ?: BigDecimal.ZERO)
                }
                // extractVatForLine turns the same CROVAT rows into a category and a rate, e.g. S
                // with 25.00.
                val (catCode, rate) = extractVatForLine(rl, isVatPayer)
                Log.d("FiscalizerCro", "----- MER LINE $idx -----")
                Log.d("FiscalizerCro", "desc=${rl.description} rawQty=$qtySigned baseQty=$qty")
                Log.d("FiscalizerCro", "item.total=${rl.journalEntryItem?.total}")
                Log.d("FiscalizerCro", "item.fee=${rl.journalEntryItem?.fee}")
                Log.d("FiscalizerCro", "amountDisc=${rl.journalEntryAmountDiscount?.total}")
                Log.d("FiscalizerCro", "percentDisc=${rl.journalEntryPercentDiscount?.total}")
                Log.d("FiscalizerCro", "rounding=${rl.journalEntryRounding?.total}")
                Log.d("FiscalizerCro", "taxableBase (from VAT) = $baseFromVat")
                Log.d("FiscalizerCro", "feeTotal = $feeForLine")
                rl.journalEntryVats?.forEach { vat -> Log.d("FiscalizerCro", "VAT journal: acc=${vat.account} taxBase=${vat.taxBase} rate=${vat.rate} total=${vat.total}") }

                // A line with no CROVAT tax base is left out, even when it has an item total.
                if (baseFromVat.compareTo(BigDecimal.ZERO) == 0) return@forEachIndexed
                taxLines += TmpLine(
                    name = name,
                    quantity = qty,
                    unit = unit,
                    net = baseFromVat,
                    vatCategoryCode = catCode,
                    vatRatePercent = rate,
                    sellerItemId = sId,
                    kpdCode = kpd,
                    discountAmount = lineDiscountAbs.setScale(2, RoundingMode.HALF_UP),
                    feeVatCategory = feeVatCategory,
                    feeNameAsReason = feeName
                )
            }
        }

        // ===== 4) DOC (potrošačka naknada) – za PDV obveznike =====
        val consumptionFeeDocTotal: BigDecimal =
            if (isVatPayer) UblMerBuilder.getConsumptionTaxTotalForUbl(vatTags.taxes)
            else BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)

        // The document fee total from the tax groups plus the per-line fees summed above; for
        // non-VAT payers it is 0.00, which becomes no charge total further down.
        val consumptionFeeTotalGross: BigDecimal? =
            if (isVatPayer) consumptionFeeDocTotal.add(consumptionFeeTotal).setScale(2, RoundingMode.HALF_UP)
            else BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)

        val docCharges = mutableListOf<UblMerBuilder.DocumentCharge>()
        // The consumption fee from the tax groups becomes one HR:PP charge; the per-line fee
        // buckets follow as separate charges, named PP when no category was given and with an
        // empty reason when no fee name was.
        if (isVatPayer && consumptionFeeDocTotal.compareTo(BigDecimal.ZERO) != 0) {
            docCharges += UblMerBuilder.DocumentCharge(
                amount = consumptionFeeDocTotal,
                hrName = "HR:PP",
                allowanceChargeReason = "#HR:PP#"
            )
        }
        if (isVatPayer) {
            docChargeBuckets.forEach { (key, amount) ->
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    docCharges += UblMerBuilder.DocumentCharge(
                        amount = amount,
                        hrName = key.feeVatCategoryKey ?: "PP",
                        allowanceChargeReason = key.feeNameKey ?: ""
                    )
                }
            }
        }
        // net suma stavki
        val netSum = taxLines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.net.setScale(2, RoundingMode.HALF_UP)) }
            .setScale(2, RoundingMode.HALF_UP)

        // ===== 6) InvoiceLine-ovi =====
        val lines = buildList {
            // Unit price is rebuilt from the rounded net plus the discount, divided by the
            // quantity to 10 places and then rounded to cents: net 9.00, discount 1.00, quantity 3
            // gives 10.00 / 3 = 3.3333333333, so 3.33. The net amount is sent as is, so price
            // times quantity can differ from gross by cents.
            taxLines.forEach { l ->
                val lineHasDiscount = l.discountAmount.compareTo(BigDecimal.ZERO) > 0
                val lineNetCents = l.net.setScale(2, RoundingMode.HALF_UP)
                val grossCents =
                    if (lineHasDiscount) lineNetCents.add(l.discountAmount).setScale(2, RoundingMode.HALF_UP)
                    else lineNetCents
                val unitGross = grossCents
                    .divide(l.quantity, 10, RoundingMode.HALF_UP)
                    .setScale(2, RoundingMode.HALF_UP)

                // Only a positive discount is passed on; zero or negative is passed as null.
                val discount = if (l.discountAmount.signum() > 0) l.discountAmount else null

                add(
                    UblMerBuilder.InvoiceLine(
                        name = l.name,
                        quantity = l.quantity,
                        unit = l.unit,
                        unitNetPrice = unitGross,
                        netAmount = lineNetCents,
                        vatCategoryCode = l.vatCategoryCode,
                        vatRatePercent = l.vatRatePercent,
                        sellerItemId = l.sellerItemId,
                        classificationCode = l.kpdCode,
                        classificationListId = "CG",
                        discountAmount = discount
                    )
                )
            }
        }.toList()

        // ===== 6b) InvoiceLine-ovi s naknadama (za PDV breakdown) =====
        val finalInvoiceLines =
            buildList {
                // This second list repeats the line mapping with the unrounded net and the fee
                // fields; it feeds only the VAT breakdown, while the first list goes into the XML.
                taxLines.forEach { l ->
                    var grossCents = l.net.setScale(2, RoundingMode.HALF_UP)
                    if (l.discountAmount > BigDecimal.ZERO) {
                        grossCents = grossCents.add(l.discountAmount).setScale(2, RoundingMode.HALF_UP)
                    }
                    val unitGross = grossCents
                        .divide(l.quantity, 10, RoundingMode.HALF_UP)
                        .setScale(2, RoundingMode.HALF_UP)

                    add(
                        UblMerBuilder.InvoiceLine(
                            name = l.name,
                            quantity = l.quantity,
                            unit = l.unit,
                            unitNetPrice = unitGross,
                            netAmount = l.net,
                            vatCategoryCode = l.vatCategoryCode,
                            vatRatePercent = l.vatRatePercent,
                            sellerItemId = l.sellerItemId,
                            classificationCode = l.kpdCode,
                            classificationListId = "CG",
                            discountAmount = if (l.discountAmount.signum() > 0) l.discountAmount else null,
                            feeVatCategory = l.feeVatCategory,
                            feeNameAsReason = l.feeNameAsReason
                        )
                    )
                }
            }.toList()

        // ===== 7) PDV breakdown iz linija =====
        val taxSubtotals = UblMerBuilder.buildVatBreakdownFromLines(
            lines = finalInvoiceLines,
            isVatPayer = isVatPayer
        )

        // 1) popusti na razini dokumenta (nema ih)
        val allowanceSum = BigDecimal.ZERO

        // 2) vatSum iz breakdowna (sve kategorije)
        var vatSum = BigDecimal.ZERO
        // The VAT amounts of the breakdown that UblMerBuilder builds from these lines are summed
        // and rounded to cents. The !! on the fee total that follows cannot fail, since both
        // branches above give a value, and a zero fee total becomes null so Totals gets no charge
        // total.
        taxSubtotals.forEach { vatSum = vatSum.add(it.taxAmount) }
        vatSum = vatSum.setScale(2, RoundingMode.HALF_UP)

        // 3) Ako nema naknada → tretiraj kao null u Totals
        val feeSumOrNull: BigDecimal? = if (consumptionFeeTotalGross!!.compareTo(BigDecimal.ZERO) == 0) null else consumptionFeeTotalGross

        // 4) Formule:
        // taxExclusive  = netTotal - allowanceSum + feeSum
        val taxExclusive = netSum
            .subtract(allowanceSum)
            .add(feeSumOrNull?: BigDecimal.ZERO)
            .setScale(2, RoundingMode.HALF_UP)

        // taxInclusive  = taxExclusive + vatSum
        val taxInclusive = taxExclusive
            .add(vatSum)
            .setScale(2, RoundingMode.HALF_UP)

        // 5) payableAmount je iz receipt.total (REFERENCA)
        //    Ako je razlika u centima zbog zaokruživanja, stavi je kao Rounding.
        val payableAmount = receipt.total.setScale(2, RoundingMode.HALF_UP)
        // Worked example: lines netting 100.00, fees 0.50 and VAT 25.00 give taxExclusive 100.50
        // and taxInclusive 125.50; a receipt total of 125.49 leaves rounding -0.01, which goes
        // into Totals, while a zero difference is sent as null.
        val rounding = payableAmount
            .subtract(taxInclusive)
            .setScale(2, RoundingMode.HALF_UP)

        // 6) Totals (linija-level popusti su samo INFO; ne idu u header)
        val totals = UblMerBuilder.Totals(
            sumLines = netSum,                         // samo info
            taxExclusive = taxExclusive,         // HEADER
            taxInclusive = taxInclusive,         // HEADER
            payable = payableAmount,             // HEADER (iz receipt-a)
            rounding =  if (rounding.compareTo(BigDecimal.ZERO) == 0) null else rounding,     // null ako nema razlike
            chargeTotal = feeSumOrNull,                 // za PDV obveznike = potrošačka naknada
            vatBreakdown = taxSubtotals                           // breakdown po porezu
        )

        // 8) UBL parametri računa
        val invoiceTypeCode = UblMerBuilder.extractInvoiceTypeCode(receipt.croatiaReceiptEntity?.invoiceTypeCode)
        // Invoice type and profile come from the receipt's Croatian data through UblMerBuilder's
        // extractors; IBAN, reference numbers and due date are passed on unchanged.
        val profileId       = UblMerBuilder.extractProfileId(receipt.croatiaReceiptEntity?.processMark)
        val iban            = receipt.croatiaReceiptEntity?.iban
        val buyerRef =
            receipt.croatiaReceiptEntity?.receiptReferenceNumber
        val paymentReference =
            receipt.croatiaReceiptEntity?.modelReferenceNumber
        val receiptNote = receipt.receiptNote
        // Issue date and time are the moment the invoice is built, not the closeDate argument.
        val issueDate   = Date()
        val dueDate     = receipt.croatiaReceiptEntity?.bankTransferDueDate

        // 9) Izgradi UBL XML za račun
        val xml = try {
            // The split above already guarantees a receipt number, and any exception from buildXml
            // ends here: the meta records the failure with fiscOff, the receipt becomes not
            // fiscalizable, and the caller gets a turned-off warning carrying the exception
            // message, or the text null when it has none.
            UblMerBuilder.buildXml(
                seller = supplier,
                buyer = customer,
                invoiceNumber = receiptNumber ?: throw IllegalArgumentException("Missing receiptNumber"),
                issueDate = issueDate,
                currency = currency,
                lines = lines,
                totals = totals,
                profileId = profileId,
                invoiceTypeCode = invoiceTypeCode,
                issueTime = issueDate,
                dueDate = dueDate,
                receiptNote = receiptNote,
                operatorOib = oib,
                operatorName = cashierName,
                referenceNumber = buyerRef,                   // broj za PnB
                referenceModel = paymentReference,          // call-to-pay / poziv na broj
                payeeIban = iban,
                documentCharges = docCharges
            )
        } catch (e: Exception) {
            // UBL nije izgrađen → isključi fiskalizaciju
            fiscMeta.append("merState", "UBL build failed")
                .append("fiscOff", 1)

            model.receiptProvider.setFiscMeta(
                receiptId,
                fiscMeta
            )
            model.receiptProvider.setFiscalizable(receiptId, false)

            completion?.invoke(
                fiscMeta,
                FiscalizationTurnedOffWarning(e.message.toString())
            )
            return
        }

        // 10) MER slanje
        val merEnv = (model.applicationContext as? Application)
            ?.merBaseUrl
            ?: "https://www.moj-eracun.hr/apis/v2"
        // Offline, nothing is sent and the fiscalizable flag is left alone; merEnv and the OFFLINE
        // state are saved and the caller gets a connection warning with the meta.
        if (!hasNetworkConnection(model.applicationContext)) {
            fiscMeta.append("merEnv", merEnv).append("merState", "OFFLINE")
            model.receiptProvider.setFiscMeta(receiptId, fiscMeta)
            completion?.invoke(
                fiscMeta,
                ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
            )
            return
        }

        val (merUser, merPass) = Fiscalization2Prefs.getMerCredentials(model.applicationContext)
        // Credentials come from Fiscalization2Prefs; when either is blank an error is returned
        // without touching the meta. If the context is not the Application, the message is null
        // and getErrorNotifications falls back to the generic failure text.
        if (merUser.isNullOrBlank() || merPass.isNullOrBlank()) {
            completion?.invoke(null, getErrorNotifications((model.applicationContext as? Application)
                ?.getString(R.string.eracun_fill_all)))
            return
        }

        // The company id here comes from config rather than from the validated companyId; without
        // an Application the software id falls back to a fixed placeholder literal.
        val auth = MerBasicApi.Auth(
            username = merUser,
            password = merPass,
            companyId = model.configService.config.company.vatId ?: "",
            softwareId = (model.applicationContext as? Application)
                ?.merSoftwareId
                ?: "YOUR_MER_SOFTWARE_ID",
            companyBu = null
        )

        // An exception thrown by send is not caught here and leaves fiscalizeMerInvoice; a result
        // with ok false is turned into a typed MerError by MerErrorMapper.
        val sendRes = MerBasicApi.send(merEnv, auth, xml)

        if (!sendRes.ok) {
            val merError = MerErrorMapper.fromResult("/send", sendRes)
            val userMsg = buildMerUserMessage(merError)

            // Only an Int counter is read back from the receipt's meta, any other type counting as
            // zero; a stored 9 makes this attempt 10, which reaches MAX_MER_SEND_ATTEMPTS and
            // turns fiscalization off.
            val prevAttempts = (receipt.fisc_meta?.get("merSendAttempt") as? Int) ?: 0
            val attempt = prevAttempts + 1

            // 1) Sačuvaj brojač i tip greške
            fiscMeta.append("merSendAttempt", attempt)
            // The counter, the error class name and SEND_FAILED are saved first; the branches
            // below replace merState on the same Document and save it again.
            fiscMeta.append("merLastError", merError::class.simpleName)
                .append("merState", "SEND_FAILED")
            model.receiptProvider.setFiscMeta(receiptId, fiscMeta)

            // 2) Max attempts reached → stop auto-retry
            if (attempt >= MAX_MER_SEND_ATTEMPTS) {
                fiscMeta.append("merState", "SEND_FAILED_MAX_ATTEMPTS")
                    .append("fiscOff", 1)

                model.receiptProvider.setFiscMeta(
                    receiptId,
                    fiscMeta
                )
                model.receiptProvider.setFiscalizable(receiptId, false)

                completion?.invoke(
                    fiscMeta,
                    FiscalizationTurnedOffWarning(userMsg)
                )
                return
            }

            when (merError) {
                is MerError.Recipient -> {
                    // A Recipient error turns the receipt off whatever its retryability and is
                    // reported with MerRecipientNotFoundWarning.
                    fiscMeta.append("merState", "RECIPIENT_NOT_FOUND_IN_MER")
                        .append("fiscOff", 1)

                    model.receiptProvider.setFiscMeta(
                        receiptId,
                        fiscMeta
                    )
                    model.receiptProvider.setFiscalizable(receiptId, false)

                    completion?.invoke(
                        fiscMeta,
                        MerRecipientNotFoundWarning(userMsg)
                    )
                    return
                }

                else -> {
                    // A non-retryable error turns the receipt off; a retryable one leaves the
                    // fiscalizable flag alone, records SEND_FAILED_RETRYABLE with the raised
                    // counter and returns a connection warning.
                    if (!merError.isRetryable) {
                        fiscMeta.append("merState", "SEND_FAILED_NONRETRYABLE")
                            .append("merLastError", merError::class.simpleName)
                            .append("fiscOff", 1)

                        model.receiptProvider.setFiscMeta(
                            receiptId,
                            fiscMeta
                        )
                        model.receiptProvider.setFiscalizable(receiptId, false)

                        completion?.invoke(
                            fiscMeta,
                            FiscalizationTurnedOffWarning(userMsg)
                        )
                        return
                    }

                    fiscMeta.append("merState", "SEND_FAILED_RETRYABLE")
                        .append("merLastError", merError::class.simpleName)

                    model.receiptProvider.setFiscMeta(
                        receiptId,
                        fiscMeta
                    )

                    completion?.invoke(
                        fiscMeta,
                        ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
                    )
                    return
                }
            }
        }

        // 11) Uspjeh – izvuci ElectronicID iz odgovora
        val electronicId = parseElectronicId(sendRes.body)

        // parseElectronicId reads the id from the response body; an ok status without a positive
        // id is handled as a failure in the else branch.
        if (electronicId != null) {
            fiscMeta
                .append("merElectronicId", electronicId)
                .append("merEnv", merEnv)
                .append("merSentAt", Date())
                .append("merState", "SENT")

            // The meta is saved with SENT before setFiscalized and the callback, and polling
            // starts on its own thread afterwards, so the callback runs before any remote status
            // is known.
            model.receiptProvider.setFiscMeta(receiptId, fiscMeta)

            if (model.configService.config.fiscalization.saveFiscalizationMessages == true) {
                val error = FiscalizationErrorEntity(
                    EntityId(),
                    receiptId,
                    Date(),
                    "MER /send OK",
                    xml,
                    sendRes.body
                )
                model.fiscalizationErrorProvider.saveFiscalizationError(error)
            }

            model.receiptProvider.setFiscalized(receiptId, true)

            // Success for send step (ElectronicID is now persisted; remote state will come later)
            completion?.invoke(fiscMeta, null)

            // UX: kreni u automatski polling odmah nakon uspješno poslanog računa
            startMerPollingAfterSend(
                receiptId,
                electronicId,
                merEnv,
                auth
            )

            return
        } else {
            // Missing ElectronicID should be treated as an error
            val merError = MerErrorMapper.fromBody("/send", sendRes.body)
                ?: MerError.Unknown("ElectronicID missing in response", "/send")

            // The error comes from the body when MerErrorMapper recognizes one, otherwise it is an
            // Unknown error; the log entry keeps the XML and the error's raw message.
            if (model.configService.config.fiscalization.saveFiscalizationMessages == true) {
                val error = FiscalizationErrorEntity(
                    EntityId(),
                    receiptId,
                    Date(),
                    "MER /send missing ElectronicID (${merError::class.simpleName})",
                    xml,
                    merError.rawMessage
                )
                model.fiscalizationErrorProvider.saveFiscalizationError(error)
            }

            val userMsg = buildMerUserMessage(merError)
            // Here a Recipient error saves the meta with fiscOff but leaves the fiscalizable flag
            // as it is; any other error returns a plain error without saving the meta, so the send
            // counter is not raised.
            if (merError is MerError.Recipient) {
                fiscMeta.append("merState", "RECIPIENT_NOT_FOUND_IN_MER")
                    .append("fiscOff", 1)
                model.receiptProvider.setFiscMeta(
                    receiptId,
                    fiscMeta
                )
                completion?.invoke(
                    fiscMeta,
                    MerRecipientNotFoundWarning(userMsg)
                )
            } else {
                completion?.invoke(null, getErrorNotifications(userMsg))
            }
            return
        }
        // ======================= /MER + UBL =======================
    }

    /**
     * Refreshes one MER document: queries the outbox, merges its state into the receipt's meta
     * and, with tryReceive set, tries to fetch the signed document. The completion's Boolean means
     * done, either a terminal outbox state or a fetched document; retryable failures come back as
     * ConnectionWarning and non-retryable ones as FiscalizationError.
     */
    private fun refreshMerStatusFromServer(
        receiptId: EntityId,
        electronicId: Long,
        merBaseUrl: String,
        merAuth: MerBasicApi.Auth,
        tryReceive: Boolean,
        completion: ((Boolean, Error?) -> Unit)?
    ) {
        try {
            // 1) Query outbox — try() catches transport exceptions
            val outboxResult = try {
                MerBasicApi.queryOutbox(baseUrl = merBaseUrl, auth = merAuth, electronicId = electronicId)
            } catch (e: Throwable) {
                Log.w("FiscalizerCro", "MER /queryOutbox exception for $electronicId", e)
                completion?.invoke(
                    false,
                    ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
                )
                return
            }

            if (!outboxResult.ok) {
                val err: MerError = MerErrorMapper.fromResult("/queryOutbox", outboxResult)

                // Log detailed error if enabled
                if (model.configService.getConfig().fiscalization.saveFiscalizationMessages == true) {
                    val fiscError = FiscalizationErrorEntity(
                        _id = EntityId(),
                        receiptId = receiptId,
                        datetime = Date(),
                        content = "MER /queryOutbox failed (${err::class.simpleName})",
                        request = null,
                        response = err.rawMessage
                    )
                    model.fiscalizationErrorProvider.saveFiscalizationError(fiscError)
                }

                // Retryable errors are reported as a connection warning; only non-retryable ones are stamped.
                if (!err.isRetryable) {
                    // Stamp non-retryable failure + friendly message
                    val stamp = Document()
                        .append("merState", "QUERY_OUTBOX_FAILED_NONRETRYABLE")
                        .append("merLastError", err::class.simpleName)
                    // Non-retryable query failures are stamped through mergeReceiptFiscMeta, so
                    // the other meta fields are kept.
                    mergeReceiptFiscMeta(receiptId, stamp)

                    completion?.invoke(false, FiscalizationError(buildMerUserMessage(err)))
                    return
                }

                completion?.invoke(
                    false,
                    ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
                )
                return
            }

            // 2) Parse state
            val outboxState = outboxResult.body?.let { updateMetaWithOutbox(it, receiptId) }

            // A null body gives no state and counts as not done. With tryReceive false only the
            // outbox state decides; both callers in this class pass true.
            if (!tryReceive) {
                // complete with "done" only if the outbox state is terminal
                completion?.invoke(outboxState?.isTerminal == true, null)
                return
            }

            // 3) Try to fetch the signed document
            val recvResult = try {
                MerBasicApi.receive(baseUrl = merBaseUrl, auth = merAuth, electronicId = electronicId)
            } catch (e: Throwable) {
                Log.w("FiscalizerCro", "MER /receive exception for $electronicId", e)
                completion?.invoke(
                    false,
                    ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
                )
                return
            }

            if (recvResult.ok) {
                val bodyText = recvResult.body.orEmpty()
                // An ok receive whose body is blank or contains one of the two phrases checked,
                // case-insensitively, means the signed document is not available yet, and the
                // outbox state decides done.
                if (bodyText.isBlank()
                    || bodyText.contains("not found", ignoreCase = true)
                    || bodyText.contains("nije spremno", ignoreCase = true)
                ) {
                    completion?.invoke(outboxState?.isTerminal == true, null)
                    return
                }
                // Signed doc is ready
                saveSignedIntoMeta(receiptId, electronicId, bodyText)
                // Any other ok body counts as the signed document; once saveSignedIntoMeta has
                // stamped DELIVERED, done is true even when the outbox state was not terminal.
                completion?.invoke(true, null)
                return
            }

            // Receive failed — map and decide based on retryability
            val recvErr: MerError = MerErrorMapper.fromResult("/receive", recvResult)

            // Log detailed error if enabled
            if (model.configService.getConfig().fiscalization.saveFiscalizationMessages == true) {
                val fiscError = FiscalizationErrorEntity(
                    _id = EntityId(),
                    receiptId = receiptId,
                    datetime = Date(),
                    content = "MER /receive failed (${recvErr::class.simpleName})",
                    request = null,
                    response = recvErr.rawMessage
                )
                model.fiscalizationErrorProvider.saveFiscalizationError(fiscError)
            }

            if (!recvErr.isRetryable) {
                // Non-retryable — stamp failure state + friendly message
                val stamp = Document()
                    .append("merState", "RECEIVE_FAILED_NONRETRYABLE")
                    .append("merLastError", recvErr::class.simpleName)
                mergeReceiptFiscMeta(receiptId, stamp)

                completion?.invoke(false, FiscalizationError(buildMerUserMessage(recvErr)))
                return
            }

            // Retryable failure
            completion?.invoke(
                false,
                ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
            )
        } catch (e: Throwable) {
            // The outer catch turns anything unexpected in the steps above into a
            // FiscalizationError with the exception message, or a fixed text when it has none.
            Log.e("FiscalizerCro", "refreshMerStatusFromServer failed for $electronicId", e)
            completion?.invoke(false, FiscalizationError(e.message ?: "MER refresh failed"))
        }
    }

    // Helper: merge into receipt.fisc_meta without wiping previous/other fields
    private fun mergeReceiptFiscMeta(receiptId: EntityId, patch: Document) {
        // Reads the receipt as currently stored rather than a caller's copy, copies every existing
        // key and lays the patch over it; patch keys win, null values included, so a patch with
        // merStatusName null clears that field. A missing receipt or meta starts from an empty
        // document.
        val receipt = model.receiptProvider.get(receiptId)
        val current: Map<String, Any?> = receipt?.fisc_meta ?: Document()
        val merged = Document()
        current.forEach { (k, v) -> merged[k] = v }
        patch.forEach { (k, v) -> merged[k] = v }
        model.receiptProvider.setFiscMeta(receiptId, merged)
    }

    private fun extractKpdCode(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val t = raw.trim()
        // Only the first whitespace-separated token counts and only its first dot part is padded:
        // "5" gives 05, "10.11.12" stays as is, "10.111" and "A1" fail the pattern and give null,
        // and ".5" becomes 00.5.
        val firstToken = t.split(Regex("\\s+")).first()
        val parts = firstToken.split(".")
        if (parts.isEmpty()) return null
        val first = parts[0].padStart(2, '0')
        val rest = parts.drop(1)
        val code = if (rest.isEmpty()) first else "$first.${rest.joinToString(".")}"
        val ok = code.matches(Regex("""^\d{2}(?:\.\d{1,2})*$"""))
        return if (ok) code else null
    }

    /**
     * Maps the base unit id to the code that unitCodeFromBaseAndFactor branches on; an unlisted or
     * null id gives C62, which survives only with a factor of one.
     */
    private fun mapMeasuringUnitIdToUblCode(measuringUnitId: String?): String =
        when (measuringUnitId) {
            "MU2"  -> "H87"      // pcs  → UN/ECE Unit for pieces
            "MU3"  -> "XCU"
            "MU8"  -> "LTR"      // litre
            "MU11" -> "KGM"      // kg
            "MU12" -> "HUR"      // hour
            "MU14" -> "MTR"      // meter
            else   -> "C62"      // fallback: single item
        }

    private fun parseElectronicId(json: String?): Long? {
        return try {
            // Looks for a positive id under three spellings of the key at the top level, then in
            // each object of the Data array, returning the first hit. A value given as a numeric
            // string is accepted too; zero, negatives, unparseable JSON or a top-level array all
            // give null.
            if (json.isNullOrBlank()) return null
            val obj = JSONObject(json)

            val keys = arrayOf("ElectronicID", "ElectronicId", "electronicId")
            for (k in keys) {
                if (obj.has(k)) {
                    val v = obj.optLong(k, -1L).takeIf { it > 0 }
                    if (v != null) return v
                    obj.optString(k, null)?.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
                }
            }

            val arr = obj.optJSONArray("Data") ?: return null
            (0 until arr.length()).forEach { i ->
                val it = arr.optJSONObject(i) ?: return@forEach
                for (k in keys) {
                    val v = it.optLong(k, -1L).takeIf { it > 0 }
                    if (v != null) return v
                    it.optString(k, null)?.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
                }
            }
            null
        } catch (e: Exception) { null }
    }

    // ---- MER helpers ----

    private fun updateMetaWithOutbox(outboxJson: String, receiptId: EntityId): MerOutboxState {
        // Expects a JSON array and reads only its first object; an empty array leaves every field
        // null, so the state becomes OUTBOX_UPDATED and a patch of nulls is merged.
        return try {
            val arr = JSONArray(outboxJson)
            val item = arr.optJSONObject(0)

            val electronicId: Long? =
                item?.takeIf { !it.isNull("ElectronicId") }?.optLong("ElectronicId")

            val statusId: Int? =
                item?.takeIf { !it.isNull("StatusId") }?.optInt("StatusId")
            val statusName: String? =
                item?.optString("StatusName", null)?.takeIf { it.isNotBlank() }

            // timestamps from service (strings as-is)
            val updated: String? = item?.optString("Updated", null)?.takeIf { it.isNotBlank() }
            val delivered: String? = item?.optString("Delivered", null)?.takeIf { it.isNotBlank() }
            val sent: String? = item?.optString("Sent", null)?.takeIf { it.isNotBlank() }
            val created: String? = item?.optString("Created", null)?.takeIf { it.isNotBlank() }
            val docNumber: String? = item?.optString("DocumentNr", null)?.takeIf { it.isNotBlank() }

            // Map IDs to friendly names when we can
            val mappedName = when (statusId) {
                // Status ids 10, 20 and 30 all map to SENT, 40 to DELIVERED, 45 to REJECTED and 50
                // and 60 to ERROR; other ids keep the service's StatusName, or OUTBOX_UPDATED when
                // it is blank or absent.
                10, 20, 30 -> "SENT"
                40         -> "DELIVERED"
                45         -> "REJECTED"
                50, 60     -> "ERROR"
                else       -> statusName ?: "OUTBOX_UPDATED"
            }

            // Only DELIVERED, ERROR and REJECTED end polling; an unknown id whose StatusName is
            // literally one of these names is terminal too.
            val isTerminal =
                mappedName == "DELIVERED" || mappedName == "ERROR" || mappedName == "REJECTED"

            val patch = Document()
                .append("merStatusId", statusId)
                .append("merStatusName", statusName)
                .append("merUpdatedAt", updated)            // last status update
                .append("merCreatedAtServer", created)
                .append("merDeliveredAtServer", delivered)
                .append("merSentAtServer", sent)
                .append("merDocumentNumber", docNumber)
                .append("merState", mappedName)
                .append("merOutboxRaw", outboxJson.take(8_000))

            // The raw JSON is kept truncated to 8,000 characters; an ElectronicId is written only
            // when positive, so a missing one does not clear the stored id.
            electronicId?.takeIf { it > 0L }?.let { patch.append("merElectronicId", it) }

            mergeReceiptFiscMeta(receiptId, patch)

            MerOutboxState(statusId, statusName, updated, isTerminal)
        } catch (e: Exception) {
            // On unparseable JSON only the raw text is stored and a non-terminal empty state is
            // returned, so polling goes on.
            Log.e("FiscalizerCro", "Failed to parse MER queryOutbox response", e)
            val patch = Document().append("merOutboxRaw", outboxJson.take(8_000))
            mergeReceiptFiscMeta(receiptId, patch)
            MerOutboxState(null, null, null, false)
        }
    }

    private fun saveSignedIntoMeta(receiptId: EntityId, eid: Long, body: String) {
        // The delivery stamp uses the device clock rather than a server timestamp.
        val patch = Document()
            .append("merDeliveredAt", Date())   // stamp now
            .append("merState", "DELIVERED")
        // setFiscMeta lays the patch over the stored meta, so merDeliveredAt and merState are
        // added while the existing fields are kept. The eid and body parameters are not stored.
        model.receiptProvider.setFiscMeta(receiptId, patch)
    }

    /**
     * Only notAfter is compared with the device clock; a certificate whose validity has not
     * started yet is not rejected here.
     */
    private fun isCertificateExpired(certificate: X509Certificate): Boolean {
        try {
            val expirationDate = certificate.notAfter
            val currentDate = Date()

            // Log for debugging purposes
            Log.d(TAG, "Certificate Expiry Date: $expirationDate")
            Log.d(TAG, "Current Date: $currentDate")

            // Compare current date with certificate's expiration date
            return expirationDate.before(currentDate)
        } catch (e: Exception) {
            Log.d(TAG, "Error processing certificate: ${e.message}")
            return true // Assume expired in case of an error
        }
    }

    // Checks that the journal entries of the receipt lines add up to the receipt total.
    private fun checkJournalTotals(receipt: ReceiptEntity, receiptId: EntityId): Boolean {
        var itemJournalsTotal = BigDecimal.ZERO
        var VATJournalsTotal = BigDecimal.ZERO
        var discountJournalsTotal = BigDecimal.ZERO
        var roundingJournalsTotal = BigDecimal.ZERO
        var sumOfFeeJournalsTotal = BigDecimal.ZERO
        var sumOfBaseAndTax = BigDecimal.ZERO

        // A vat_payer flag stored on the receipt takes precedence over the current company config;
        // only a Boolean true turns on the VAT-payer rule below.
        val isVatPayer = receipt.meta?.get("vat_payer")
            ?: model.configService.config.company.isVatPayer

        model.receiptLineProvider.find(receiptId).forEach { rl ->
            rl.journalEntryItem?.let {
                itemJournalsTotal = itemJournalsTotal.add(it.total)
            }
            rl.journalEntryVats?.forEach {
                VATJournalsTotal = VATJournalsTotal.add(it.total)
                // For CROVAT rows the rate field plus the tax base is added, for other VAT rows
                // the rate alone; this sum is built only for VAT payers and used only in the
                // second rule.
                val total = it.rate?.add(it.taxBase ?: BigDecimal.ZERO)
                if (isVatPayer == true) {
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
            // Fees count only for items with a feeId: fee times quantity, one when null, is added
            // both to the item total and to the fee sum of the second rule, so a fee of 0.50 on 4
            // units adds 2.00 to each.
            if (rl.journalEntryItem?.feeId != null) {
                rl.journalEntryItem?.fee?.let { fee ->
                    val feeTotal = fee.multiply(rl.quantity ?: BigDecimal.ONE)
                    itemJournalsTotal = itemJournalsTotal.add(feeTotal)
                    val feeBaseAndTax = fee.multiply(rl.quantity ?: BigDecimal.ONE)
                    sumOfFeeJournalsTotal = sumOfFeeJournalsTotal.add(feeBaseAndTax)
                }
            }
        }

        // First rule: item, VAT, discount and rounding journals, rounded to cents, must equal the
        // rounded receipt total. Example: item 10.00, VAT 2.50, discount -1.00 and rounding 0.00
        // give 11.50.
        val allJournalsTotal = itemJournalsTotal.add(VATJournalsTotal).add(discountJournalsTotal).add(roundingJournalsTotal)

        Log.d(LOG_TAG, "***********************************************************")
        Log.d(LOG_TAG, "item journals total  ===================================== $itemJournalsTotal")
        Log.d(LOG_TAG, "vat journals total ====================================== $VATJournalsTotal")
        Log.d(LOG_TAG, "discount journals total ================================= $discountJournalsTotal")
        Log.d(LOG_TAG, "rounding journals total ================================= $roundingJournalsTotal")
        Log.d(LOG_TAG, "****************** journals *********************")
        Log.d(LOG_TAG, "all journals total ================================= $allJournalsTotal")
        val hrc = receipt.total.setScale(2, RoundingMode.HALF_UP)

        if (allJournalsTotal.setScale(2, RoundingMode.HALF_UP).compareTo(hrc) != 0) {
            return false
        }

        // Second rule, only for VAT payers with nonzero VAT journals and no discount journals:
        // base-plus-tax sums plus fees must equal the receipt total by value without rounding, so
        // 12.499 fails against 12.50.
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
        // A null application context gives null and a name never saved gives the default; callers
        // treat both as no certificate.
        return model.applicationContext?.getSharedPreferences(CRO_SHARED_PREFERENCES, Context.MODE_PRIVATE)
            ?.getString(CERTIFICATE_NAME, "")
    }

    private fun getTotalFromTaxes(taxes: Taxes): BigDecimal {
        // Rebuilds the fiscal total from the tax groups: tax-free and margin amounts, each fee's
        // amount parsed from its string, other taxes and VAT group totals. An entry that throws,
        // such as a fee amount that is not a number, is skipped and the sum continues without it.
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
        // _id!! throws when the id is missing; both fiscalize paths check the id before calling.
        val payments = model.receiptProvider.getPayments(receipt._id!!)
        if (payments.isEmpty()) {
            throw NullPointerException()
        }
        // Stops at the first payment whose type differs from the previous one.
        val iterator = payments.iterator()
        while (!differentPaymentTypes && iterator.hasNext()) {
            val journal = iterator.next()
            // A payment without a method id, or whose method or type cannot be found, throws
            // NullPointerException through !!, which callers report as a missing payment method.
            val pmt = model.configService.config.paymentMethods
                .getPaymentMethod(journal.paymentMethodId!!)!!
                .type!!

            // Types compare case-sensitively and the loop stops at the first change: Cash, Cash,
            // Card stops at Card and returns MULTIPLE_PAYMENT_METHODS, while Cash, Cash returns
            // Cash.
            differentPaymentTypes = paymentMethodType != null && !pmt.equals(paymentMethodType, false)
            paymentMethodType = pmt
        }

        if (paymentMethodType == null) {
            throw IllegalArgumentException()
        }
        return if (differentPaymentTypes) {
            MULTIPLE_PAYMENT_METHODS
        } else {
            paymentMethodType!!
        }
    }

    /**
     * A null OIB is invalid without calling the validator.
     */
    private fun validateOib(input: String?): Boolean {
        return input != null && OibValidator.checkOIB(input)
    }

    private fun getKeystore(certBytes: ByteArray, pass: CharArray): KeyStore {
        // Parses the bytes anew on every call; nothing is cached between calls.
        return Pkcs12KeyStoreLoader.loadPkcs12(certBytes, pass)
    }

    private fun applyEnvelope(signedXml: String): String {
        // The signed XML is inserted without escaping, so it must be one complete element; the
        // envelope uses the SOAP 1.1 namespace.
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
        // Format(0) sets a zero indent so Simple XML writes the request compactly; SignedXml then
        // signs that text with the key and certificate and exposes the result and its error flags.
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
        // Same serialization and signing as applySignature, for a TipRequest.
        val xmlBuilder = Persister(Format(0))

        val xmlString = StringWriter()

        xmlBuilder.write(request, xmlString)

        return SignedXml(xmlString.toString(), privateKey, certificate)
    }

    fun getErrorNotifications(errorMessage: String?): FiscalizationError {
        // Null or empty text falls back to the generic fiscalization-failed string, so callers may
        // pass a message that could be missing.
        return errorMessage?.let {
            if (!errorMessage.isNullOrEmpty()) FiscalizationError(errorMessage)
            else getErrorNotifications(R.string.error_fiscalization_failed)
        } ?: getErrorNotifications(R.string.error_fiscalization_failed)
    }

    /**
     * The params are formatted into the resource string; with none, the string is read without
     * formatting.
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
            // Success means that loading and subject parsing did not throw; any exception is
            // turned into an error by exceptionToCertImportError.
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
        // elapsedRealtime is monotonic, so the logged durations for loading, VAT parsing and
        // metadata extraction are not affected by wall-clock changes.
        val t0 = SystemClock.elapsedRealtime()
        try {
            val keystore = getKeystore(certBytes, cs)
            val t2a = SystemClock.elapsedRealtime()
            parseVatIdFromKeyStore(keystore)
            val t2b = SystemClock.elapsedRealtime()
            // The metadata is read from the keystore already loaded, so this path parses the bytes
            // only once.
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

    /**
     * Fiscalizes a tip for an issued receipt and reports the resulting fiscal meta data,
     * warning or error and the service's response message through [completion].
     */
    override fun fiscalizeTip(
        receipt: ReceiptEntity,
        receiptNumber: String?,
        closeDate: Date?,
        certBytes: ByteArray?,
        tipAmount: BigDecimal,
        paymentMethod: PaymentMethod,
        completion: ((Document?, Error?, String?) -> Unit)?
    ) {
        val receiptId = receipt._id
        if (receiptId == null) {
            completion?.invoke(null, getErrorNotifications(R.string.error_receipt_missing_id), null)
            return
        }
        // Unlike fiscalize, this path has no lock and no payment or journal checks; the turned-off
        // cases at the end return fiscOff with a warning and a null service message.
        if (model.configService.config.fiscalization.fiscalisationOn == true) {
            // A null meta or anything other than an Int 1 under fiscOff lets the tip go on.
            if (receipt.fisc_meta == null || receipt.fisc_meta?.get("fiscOff") != 1) {
                val isUnVATObveznik = model.configService.config.company.isVatPayer == true
                if (receipt.isTrainingReceipt() == true) {
                    completion?.invoke(Document("fiscOff", 1),
                            FiscalizationTestModeWarning(model.applicationContext.getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)),
                            null)
                    return
                }
                //Payment type
                if (!paymentMethod.type.isNullOrEmpty()) {
                    // The payment type comes from the paymentMethod argument, not from the
                    // receipt's payments; a null or empty type skips everything and reports a
                    // missing payment method.
                    val paymentType = try {
                        val type = paymentMethod.type!!
                        when (type) {
                            "Cash" -> CashPaymentType.FISCALIZATION_ID
                            "Card" -> CardPaymentType.FISCALIZATION_ID
                            "Cheque" -> CheckPaymentType.FISCALIZATION_ID
                            "Bank transfer" -> BankTransferPaymentType.FISCALIZATION_ID
                            OtherPaymentType.ID -> OtherPaymentType.FISCALIZATION_ID
                            "Virman" -> VirmanPaymentType.FISCALIZATION_ID
                            else -> type
                        }
                    } catch (ex: NullPointerException) {
                        completion?.invoke(null, getErrorNotifications(R.string.error_payment_method_missing), null)
                        return
                    } catch (ex: IllegalArgumentException) {
                        completion?.invoke(null, getErrorNotifications(R.string.error_invalid_payment_method_type, receipt.paymentMethodFilter ?: "-"), null)
                        return
                    }
                    // Virman, and bank transfers filtered out below, return fiscOff with no
                    // warning and mark the whole receipt not fiscalizable.
                    if (paymentType == VirmanPaymentType.FISCALIZATION_ID) {
                        model.receiptProvider.setFiscalizable(receiptId, false)
                        completion?.invoke(Document("fiscOff", 1), null, null)
                        return

                    }
                    // shouldSendB2BBankTransferOnFiscalization only lets a bank-transfer tip
                    // through for a domestic business client of a VAT payer, from 2026 or earlier
                    // with fiscalization 2 enabled; a private client always stops here.
                    if (paymentType == BankTransferPaymentType.FISCALIZATION_ID
                            && !shouldSendB2BBankTransferOnFiscalization(receipt, isUnVATObveznik)) {
                        model.receiptProvider.setFiscalizable(receiptId, false)
                        completion?.invoke(Document("fiscOff", 1), null, null)
                        return
                    }
                    if (receipt.fiscalizable == false && model.configService.config.fiscalization.fiscalizeReceiptPaidByCard == true) {
                        completion?.invoke(Document("fiscOff", 1), getErrorNotifications(R.string.fiscalization_fiscalization_for_receipt_paid_by_card_is_inactive), null)
                        return
                    }

                    // Certificate information
                    val certPassword = model.fiscalizationService.getCertificatePassword()

                    // The certificate checks match fiscalize except that expiry is not tested.
                    if (certPassword == null || certBytes == null) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_cert_not_found), null)
                        return
                    }
                    val x509Certificate: X509Certificate?
                    val c = getCertificateName(model)

                    if (c == null || c.isEmpty()) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_cert_not_found), null)
                        return
                    }
                    if (isValidCert(certBytes, certPassword) != null) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_cert_not_valid), null)
                        return
                    }
                    val privateKey = getPrivateKey(certBytes, certPassword.toCharArray())
                    x509Certificate = getCertificate(certBytes, certPassword.toCharArray())
                    if (x509Certificate == null || privateKey == null) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error), null)
                        return
                    }
                    //Verifiy receipt data
                    //Verify user data
                    val companyId = getCompanyId(receipt) //VAT ID
                    if (companyId !is String || companyId.isEmpty()) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error), null)
                        return
                    }

                    //Receipt number parts
                    var certEstablishmentMark: String? = null
                    var certPosMark: String? = null
                    var locationNumber: String?
                    try {
                        // A missing POS part is caught by the inner try, so only certPosMark stays
                        // null, while a missing ordinal or establishment sets locationNumber to
                        // null; any null fails the check below.
                        val tokenizer = StringTokenizer(receiptNumber, "/")
                        locationNumber = tokenizer.nextToken()
                        certEstablishmentMark = tokenizer.nextToken()
                        try {
                            certPosMark = tokenizer.nextToken()
                        } catch (ex: NullPointerException) {
                        } catch (ex: NoSuchElementException) {
                        }

                    } catch (ex: NullPointerException) {
                        locationNumber = null
                    } catch (ex: NoSuchElementException) {
                        locationNumber = null
                    }

                    if (locationNumber == null || certEstablishmentMark == null || certPosMark == null) {
                        completion?.invoke(null, getErrorNotifications(R.string.err_invalid_receipt_number), null)
                        return
                    }

                    if (receipt.total.compareTo(BigDecimal("999999999999.99")) == 1 ||
                            receipt.total.compareTo(BigDecimal("999999999999.99").negate()) == -1) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_total_amount_overflow), null)
                        return
                    }

                    val registerer = model.configService.config.establishment.responsiblePerson
                    val posTime = Date()
                    // The operator OIB is found like the cashier tin in fiscalize.
                    val operatorOib = model.userService.currentUser?._id?.toHexString()?.let {
                        model.configService.config.users.getUser(it)
                    }?.croatiaLocalization?.oib

                    // Two issuer codes travel separately to TipFactory: the paragon from the
                    // receipt's Croatian data and the issuerProtectionCode stored in meta.
                    val issuerCode = receipt.croatiaReceiptEntity?.paragon
                    val firstSendAttemptedValue = receipt.fisc_meta?.get("firstSendAttempted")
                    // The request gets true only for a stored Boolean true; the raw stored value
                    // goes into the meta.
                    val firstSendAttempted = (firstSendAttemptedValue == true)
                    val testMode = receipt.fisc_meta?.get("testMode") ?: (model.configService.config.fiscalization.testMode == true)

                    val receiptLines = model.receiptLineProvider.find(receiptId).toList()
                    val vatLabels = model.configService.config.vats.getAllVats().mapNotNull { it.label }
                    // Taxes are built from the receipt's lines exactly as for the receipt, with
                    // the same error mapping.
                    val taxes = try {
                        CreateTaxes(receiptLines,
                                TaxTypes.values().map { it.name },
                                isUnVATObveznik,
                                model)
                    } catch (ex: ReceiptLinesReadError) {
                        completion?.invoke(null, getErrorNotifications(R.string.err_receipt_line_error), null)
                        return
                    } catch (ex: InvalidVATError) {
                        completion?.invoke(null, getErrorNotifications(R.string.err_invalid_tax, ex.message ?: "-"), null)
                        return
                    }
                    val issuerCodeFromFiscMeta = receipt.fisc_meta?.get("issuerProtectionCode") as String?
                    Log.d(TAG, "issuerCode " + issuerCodeFromFiscMeta)
                    val operatorName = model.userService.currentUser?.name
                    receipt.partnerId?.let {
                        PartnerAdapter().findPartnerById(it)
                    }
                    Log.v(this::class.java.name, "making fisc meta")
                    if (!validateOib(companyId)) {
                        completion?.invoke(null, getErrorNotifications(R.string.companyid_invalid_format), null)
                        return
                    }
                    if (!validateOib(operatorOib)) {
                        completion?.invoke(null, getErrorNotifications(R.string.cashier_tin_invalid_format), null)
                        return
                    }
                    val endPoint = "https://cis.porezna-uprava.hr:8449/FiskalizacijaService"
                    Log.v(this::class.java.name, "CREATE TIP REQUEST $endPoint")
                    // As in fiscalize, VAT payers send the total rebuilt from the tax groups and
                    // others the receipt total; the tip amount is passed to TipFactory on its own.
                    val totalAmountAfterTax = if (isUnVATObveznik) getTotalFromTaxes(taxes.taxes) else receipt.total
                    val tipSignedXml = applyTipSignature(
                            TipFactory.create(companyId, operatorOib, isUnVATObveznik, closeDate
                                    ?: Date(), posTime, locationNumber, certEstablishmentMark, certPosMark,
                            taxes.taxes, totalAmountAfterTax, paymentType, issuerCode,
                            firstSendAttempted, issuerCodeFromFiscMeta, tipAmount, privateKey), privateKey,
                            x509Certificate)

                    Log.d(this::class.java.name, "tip signed " + tipSignedXml.result)
                    // Any signing flag stops the tip with the certificate error before posting.
                    if (tipSignedXml.hasKeystoreError || tipSignedXml.hasSignatureError
                            || tipSignedXml.hasXmlError) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error), null)
                        return
                    }
                    val decinal = applyEnvelope(tipSignedXml.result)
                    val fiscalizationKeyStore = getKeystore(certBytes, certPassword.toCharArray())
                    val tipInvoice = PostInvoice(endPoint, decinal, fiscalizationKeyStore, certPassword)
                    val tipResponse = tipInvoice.getTipResponse()
                    Log.d(TAG, "tipResponse " + tipResponse)
                    Log.d(TAG, "tipresponseMessage " + tipResponse?.tipResponseMessage?.message)
                    // Service errors are joined as code: message lines as in fiscalize; without
                    // them the post's errorResponse is used.
                    val response = if (!tipResponse?.errors?.errors.isNullOrEmpty()) {
                        val text = StringBuilder()
                        tipResponse?.errors?.errors?.let {
                            for (fiscResponse in it) {
                                text.append(fiscResponse.errorCode)
                                text.append(": ")
                                text.append(fiscResponse.errorMessage)
                                text.append('\n')
                            }
                        }
                        if (text.isNotEmpty()) text.toString() else null
                    } else {
                        tipInvoice.errorResponse
                    }
                    Log.v(this::class.java.name, response ?: "No error response")
                    // An online error is stored and returned together with the service's tip
                    // response message; offline, the error is passed over and the tip is reported
                    // with a connection warning.
                    if (response != null && !tipInvoice.isOffline) {
                        val error = FiscalizationErrorEntity(EntityId(), receiptId, Date(), response.toString())
                        model.fiscalizationErrorProvider.saveFiscalizationError(error)

                        completion?.invoke(null, getErrorNotifications(response), tipResponse?.tipResponseMessage?.message)
                        return
                    }
                    // This meta is not written to the receipt here; it is only handed to the
                    // caller. companyVATId is copied from the receipt's meta, so it is null when
                    // the receipt has none, even though the request used the config fallback.
                    val initialFiscMeta = Document()
                            .append("companyVATId", receipt.fisc_meta?.get("companyVATId"))
                            .append("cashierTin", operatorOib)
                            .append("establishmentMark", certEstablishmentMark)
                            .append("posMark", certPosMark)
                            .append("firstSendAttempted", firstSendAttemptedValue)
                            .append("posTime", posTime)
                            .append("vat_payer", isUnVATObveznik)
                            .append("testMode", testMode)
                            .append("firstSendAttempted", firstSendAttemptedValue)
                            .append("issuerProtectionCode", issuerCodeFromFiscMeta)
                            .append("responsible_person", registerer)

                    if (operatorName != null) {
                        initialFiscMeta.append("cashierName", operatorName)
                    }

                    if (tipInvoice.isOffline) {
                        completion?.invoke(initialFiscMeta, ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline)), tipResponse?.tipResponseMessage?.message)
                    } else {
                        completion?.invoke(initialFiscMeta, null, tipResponse?.tipResponseMessage?.message)
                    }
                } else {
                    completion?.invoke(null, getErrorNotifications(R.string.error_payment_method_missing), null)
                    return
                }
            } else {
                completion?.invoke(Document("fiscOff", 1),
                        FiscalizationTurnedOffWarning(model.applicationContext.getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)), null)
            }
        } else {
            completion?.invoke(Document("fiscOff", 1),
                    FiscalizationTurnedOffWarning(model.applicationContext.getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)), null)
        }
    }

  /**
   * Returns Any? because fisc meta values are untyped; callers check that it is a non-empty
   * String.
   */
  private fun getCompanyId(receipt: ReceiptEntity): Any? {
    return receipt.fisc_meta?.get("companyVATId") ?: model.configService.config.company.vatId
  }

  private fun getCertificate(certBytes: ByteArray, pass: CharArray): X509Certificate? {
    // Returns the certificate of the first alias that has one; a KeyStoreException on an alias
    // moves on to the next, while a certificate that is not X.509 would throw from the cast.
    val keystore = getKeystore(certBytes, pass)
    var cert: X509Certificate? = null
    val aliases = keystore.aliases()
    while (cert == null && aliases.hasMoreElements()) {
      val alias = aliases.nextElement()
      try {
        cert = keystore.getCertificate(alias) as X509Certificate?
      } catch (e: KeyStoreException) {
      }
    }
    return cert
  }

  override fun getPrivateKey(certBytes: ByteArray, pass: CharArray): PrivateKey? {
    // Tries each alias with the keystore password and returns the first key recovered; keystore,
    // algorithm and unrecoverable-key exceptions per alias are skipped, giving null when no alias
    // yields a key.
    val keystore = getKeystore(certBytes, pass)
    var key: PrivateKey? = null
    val aliases = keystore.aliases()
    while (key == null && aliases.hasMoreElements()) {
      val alias = aliases.nextElement()
      try {
        key = keystore.getKey(alias, pass) as PrivateKey?
      } catch (e: KeyStoreException) {
      } catch (e: NoSuchAlgorithmException) {
      } catch (e: UnrecoverableKeyException) {
      }
    }
    return key
  }

  @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
  override fun getPrivateKeyAlias(certBytes: ByteArray, pass: CharArray): String? {
    // Returns the first alias holding a private key. Unrecoverable keys are printed and skipped;
    // other keystore or algorithm exceptions propagate as declared.
    val keystore = getKeystore(certBytes, pass)
    val aliases = keystore.aliases()
    while (aliases.hasMoreElements()) {
      val alias = aliases.nextElement()
      try {
        val entry = keystore.getKey(alias, pass)
        if (entry is PrivateKey) return alias
      } catch (e: UnrecoverableKeyException) {
        e.printStackTrace()
      }
    }
    return null
  }

  override fun refreshExistingMerReceiptStatus(
          receipt: ReceiptEntity,
          completion: (Boolean, Error?) -> Unit
  ) {
    val receiptId = receipt._id
    if (receiptId == null) {
      completion(false, getErrorNotifications(R.string.error_receipt_missing_id))
      return
    }

    val meta = receipt.fisc_meta
    // The id may be stored as any Number or as a numeric String; other types, unparseable strings,
    // zero and negatives end with an error.
    val electronicId = when (val raw = meta?.get("merElectronicId")) {
      is Number -> raw.toLong()
      is String -> raw.toLongOrNull()
      else -> null
    }

    if (electronicId == null || electronicId <= 0L) {
      completion(
              false,
              FiscalizationError("Missing or invalid merElectronicId")
      )
      return
    }

    val appContext = model.applicationContext
    val app = appContext as? Application

    // The merEnv saved at send time wins, so the refresh talks to the same server as the send;
    // otherwise the Application's base URL or the fixed default is used.
    val merBaseUrl = (meta?.get("merEnv") as? String)?.takeIf { it.isNotBlank() }
            ?: app?.merBaseUrl ?: "https://www.moj-eracun.hr/apis/v2"
    val (username, password) = Fiscalization2Prefs.getMerCredentials(model.applicationContext)

    if (username.isNullOrBlank() || password.isNullOrBlank()) {
      completion(
              false,
              getErrorNotifications(
                      app?.getString(R.string.eracun_fill_all)
              )
      )
      return
    }
    val companyId = model.configService.config.company.vatId ?: ""
    val softwareId = app?.merSoftwareId ?: "YOUR_MER_SOFTWARE_ID"

    val merAuth = MerBasicApi.Auth(
            username,
            password,
            companyId,
            softwareId,
            null
    )

    // The refresh runs on a new thread with tryReceive true, so completion is invoked on that
    // background thread, not on the caller's.
    thread(name = "MER-Refresh-$electronicId") {
      refreshMerStatusFromServer(receiptId, electronicId, merBaseUrl, merAuth, true, completion)
    }
  }

  private fun startMerPollingAfterSend(
          receiptId: EntityId,
          electronicId: Long,
          merBaseUrl: String,
          merAuth: MerBasicApi.Auth
  ) {
    // One background thread per sent document waits 2.5 s and then refreshes up to 8 times. The
    // first pause after a refresh is 25 s; the next delay is 25,000 × 1.7 = 42,500 capped at
    // 15,000, so every later pause is 15 s, and at most 2.5 + 25 + 7 × 15 = 132.5 s are spent
    // sleeping.
    thread(name = "MER-Tech-Poll-$electronicId") {
      try {
        Thread.sleep(2500)
      } catch (_: InterruptedException) {
        return@thread
      }

      var delayMs = 25_000L
      repeat(8) {
        val done = kotlin.run {
          var isDone = false
          var hasError = false
          // refreshMerStatusFromServer calls the lambda before it returns, so the flags are set
          // when read. Any non-null error ends polling, including the connection warning sent for
          // retryable failures.
          refreshMerStatusFromServer(receiptId, electronicId, merBaseUrl, merAuth, true) { d, err ->
            isDone = d
            if (err != null) hasError = true
          }
          // Stop polling once the status is final or the refresh failed
          isDone || hasError
        }
        if (done) return@thread

        try {
          Thread.sleep(delayMs)
        } catch (_: InterruptedException) {
          return@thread
        }
        delayMs = (delayMs * 1.7).toLong().coerceAtMost(15_000)
      }
    }
  }

  @Throws(KeyStoreException::class)
  private fun parseVatIdFromPKCS12(certBytes: ByteArray, pass: CharArray): String? {
    // Loads the keystore and returns the last CN found among its certificates.
    val ks = getKeystore(certBytes, pass)
    return parseVatIdFromKeyStore(ks)
  }

  @Throws(KeyStoreException::class)
  private fun parseVatIdFromKeyStore(ks: KeyStore): String? {
    var result: String? = null
    val aliases = ks.aliases()
    while (aliases.hasMoreElements()) {
      val alias = aliases.nextElement()
      // Every alias is visited and a later CN overwrites an earlier one, so the last certificate
      // with a CN decides. The subject is split on commas and equals signs: CN=ABC, C=HR gives
      // ABC, but a CN value holding a comma or an equals sign is cut or skipped; a null
      // certificate yields the text null and no CN.
      val cert = ks.getCertificate(alias) as X509Certificate?

      // Get certificate subject which contains VAT number info
      val subject = cert?.subjectDN.toString()
      // Parse the subject string to extract CN (Common Name)
      val subjectParts = subject.split(',')
      for (part in subjectParts) {
        val keyValue = part.split("=")
        if (keyValue.size == 2 && keyValue[0].trim() == "CN") {
          result = keyValue[1].trim()
        }
      }
    }
    return result
  }

  private fun extractVatForLine(
          rl: ReceiptLineEntity,
          isVatPayer: Boolean
  ): Pair<String, BigDecimal> {
    // Non-VAT-payer: emit VAT category Z with 0%
    if (!isVatPayer) return "Z" to BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)

    val vats = rl.journalEntryVats?.filter { it.account?.contains("CROVAT") == true } ?: emptyList()
    // Without CROVAT rows the line is Z at 0.00, the same as for non-VAT payers.
    if (vats.isEmpty()) return "Z" to BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)

    var base = BigDecimal.ZERO
    var amt = BigDecimal.ZERO
    vats.forEach {
      base += (it.taxBase ?: BigDecimal.ZERO)
      amt += (it.total ?: BigDecimal.ZERO)
    }
    if (base.signum() == 0 || amt.signum() == 0) return "Z" to BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)

    // VAT rate as a percentage of the tax base
    val pct = (amt * BigDecimal(100))
      .divide(base, 4, RoundingMode.HALF_UP)
      .setScale(2, RoundingMode.HALF_UP)

    // The rate is VAT total × 100 / tax base: base 80.00 and VAT 20.00 give 25.0000, then 25.00,
    // category S. A credit line with base -80.00 and VAT -20.00 gives the same positive rate; a
    // zero base or VAT, or a rate that is not positive, gives Z at 0.00.
    return if (pct > BigDecimal.ZERO) "S" to pct else "Z" to BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
  }

  private fun buildMerUserMessage(merError: MerError): String {
    // The same generic integration text is shown for every MER error type; the concrete type is
    // recorded separately as merLastError.
    return model.getString(R.string.mer_integration_error)
  }

  private fun hasNetworkConnection(ctx: Context): Boolean =
          NetworkConnection.isConnectedToNetwork(ctx)

  private fun getBaseQuantityFactor(measuringUnitId: String?): BigDecimal {
    if (measuringUnitId == null) return BigDecimal.ONE
    // A null id, an unknown unit or a unit without a factor all count as a factor of one.
    return model.configService.config.measuringUnit.getMeasuringUnit(measuringUnitId)?.factor
            ?: BigDecimal.ONE
  }

  private fun shouldSendBuyerOibOnFiscalization(receipt: ReceiptEntity): Boolean {
    val fiscalizationCfg = model.configService.config.fiscalization

    // Buyer OIB is sent only for receipts with a partner; before 2026 only when fiscalization 2 is enabled.
    if (receipt.hasPartner != true) return false

    // The year comes from the device calendar: in 2025 the OIB is sent only with
    // fiscalization2Enabled true, from 2026 always, as long as the receipt has a partner.
    return !(Calendar.getInstance().get(Calendar.YEAR) < FISCALIZATION_2_YEAR && fiscalizationCfg.fiscalization2Enabled != true)
  }

  private fun shouldSendB2BBankTransferOnFiscalization(receipt: ReceiptEntity, isVatPayer: Boolean): Boolean {

    // Only domestic B2B receipts should send B2B transfer fields
    if (receipt.clientType != ClientType.BUSINESS) return false
    if (receipt.companyType != CompanyType.DOMESTIC) return false

    if (!isVatPayer) return false

    val fiscalizationCfg = model.configService.config.fiscalization
    // Example: a domestic business client of a VAT payer passes in 2025 only with
    // fiscalization2Enabled true, and from 2026 always; a non-VAT payer never does.
    val isPhase1Fina = fiscalizationCfg.fiscalization2Enabled == true

    // From 2026 always; before that only when fiscalization 2 is enabled
    return if (Calendar.getInstance().get(Calendar.YEAR) >= FISCALIZATION_2_YEAR) true else isPhase1Fina
  }

  /**
   * Turns a unit and raw quantity into a MER quantity. A unit based on MU11 with factor 0.001 maps
   * to GRM and keeps the quantity; with factor 0.25 no code matches, so 4 becomes 1.00 KGM. A null
   * id gives H87 with the raw quantity; an unknown id maps to C62 with factor one and stays C62.
   */
  private fun resolveMerQuantityUnit(measuringUnitId: String?, rawQty: BigDecimal): MerQuantityUnit {
    val fallbackCode = "H87"
    if (measuringUnitId == null) return MerQuantityUnit(rawQty, fallbackCode)

    val unit = model.configService.config.measuringUnit.getMeasuringUnit(measuringUnitId)
    // A unit based on another unit takes that unit's code; a base unit uses its own id.
    val baseId = unit?.basedOn ?: unit?.id
    val baseUnitCode = mapMeasuringUnitIdToUblCode(baseId)
    val factor = getBaseQuantityFactor(measuringUnitId)

    // Prefer a UBL code that directly matches the base unit and factor when possible.
    val targetCode = unitCodeFromBaseAndFactor(baseUnitCode, factor)
    if (targetCode != null) {
      return MerQuantityUnit(rawQty, targetCode)
    }

    // Fallback: convert qty to base unit and use its base UBL code.
    val qty = rawQty * factor
    return MerQuantityUnit(qty, baseUnitCode)
  }

    /**
     * Constants for the fiscalization code; several names mirror keys and states written into fisc
     * meta.
     */
    companion object {
        const val TAG = "FiscalizerCro"
        val T412_MODEL_TAG = Regex("T-412")
        val CB1004_MODEL_TAG = Regex("UF227UX")
        /**
         * Compared with the device calendar year for the buyer-OIB and bank-transfer rules.
         */
        const val FISCALIZATION_2_YEAR = 2026

        /**
         * Same value as the literal bound used in the total range checks of each fiscalization
         * path.
         */
        const val MaxReceiptTotal = "999999999999.99"

        const val CASHIER_TIN = "25347217184"

        const val PKCS12_KS = "PKCS12"
        /**
         * Keystore type that getKs asks for.
         */
        const val BKS_KEYSTORE = "BKS"

        // status
        const val MER_STATUS_ACCEPTED = "ACCEPTED"
        /**
         * ERROR, DELIVERED, SENT and REJECTED equal merState values that updateMetaWithOutbox
         * writes for known status ids.
         */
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
        /**
         * These key names match the literal keys used when building fisc meta documents.
         */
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
        const val ATTEMPT = 0
        const val MAX_ATTEMPT = 8

        /**
         * Attempt count at which fiscalizeMerInvoice stops leaving a failed send open and turns
         * the receipt off.
         */
        private const val MAX_MER_SEND_ATTEMPTS = 10
        private const val MER_SEND_ATTEMPT = "merSendAttempt"

        const val BACK_OFF_TIME = 25000L // ms
        /**
         * Returned by findPaymentMethodType when a receipt's payments have different types; it
         * passes through the fiscalization ID mapping unchanged.
         */
        val MULTIPLE_PAYMENT_METHODS = PaymentMethodType.O.name

        /**
         * Log tag for journal checks and certificate errors; LOG_PERF keeps import timing logs
         * under a tag of their own.
         */
        private const val LOG_TAG = "FiscalizerCro"
        private const val LOG_PERF = "FiscalCertPerf"
        /**
         * Shared preferences file holding the certificate name read by getCertificateName.
         */
        private const val CRO_SHARED_PREFERENCES = "SHARED_PREFERENCES"
        private const val CERTIFICATE_NAME = "CERTIFICATE_NAME"
    }
}
