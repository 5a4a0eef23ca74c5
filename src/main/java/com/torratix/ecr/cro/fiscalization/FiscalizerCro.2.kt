package com.torratix.ecr.cro.fiscalization

import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.paymentTypes.BankTransferPaymentType
import com.torratix.ecr.cro.paymentTypes.CardPaymentType
import com.torratix.ecr.cro.paymentTypes.CashPaymentType
import com.torratix.ecr.cro.paymentTypes.CheckPaymentType
import com.torratix.ecr.cro.paymentTypes.OtherPaymentType
import com.torratix.ecr.cro.paymentTypes.VirmanPaymentType
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorEntity
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTestModeWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTurnedOffWarning
import com.torratix.ecrmodel.fiscalization.Fiscalizer
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import java.util.StringTokenizer
import org.bson.Document

class FiscalizerCro constructor(private val model: Model) : Fiscalizer() {

    /**
     * Synchronized so that only one receipt at a time runs through checks, signing and sending on
     * this instance.
     */
    @Synchronized
    override fun fiscalize(receipt: ReceiptEntity, receiptNumber: String?, closeDate: Date?,
                           certBytes: ByteArray?,
                           completion: ((Document?, Error?) -> Unit)?) {

        // A receipt without an id cannot be looked up for payments, lines or errors, so it stops
        // here.
        val receiptId = receipt._id
        if (receiptId == null) {
            completion?.invoke(null, getErrorNotifications(R.string.error_receipt_missing_id))
            return
        }

        // --- Payment total check ---
        val payments = model.receiptProvider.getPayments(receiptId)
                .fold(BigDecimal.ZERO) { sum, payment -> sum.add(payment.rate ?: BigDecimal.ZERO) }
        val total = payments.setScale(2, RoundingMode.HALF_UP)
        val subtotal = receipt.total.setScale(2, RoundingMode.HALF_UP)
        // Both sides are rounded to two decimals with HALF_UP before comparing, and compareTo
        // ignores scale, so 10.005 in payments and 10.01 on the receipt count as equal, while
        // 10.00 against 10.01 fails.
        if (subtotal.compareTo(total) != 0) {
            completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))
            val fiscalizationErrorEntity = FiscalizationErrorEntity(EntityId(), receiptId, Date(),
                    "Payments not matching receipt total")
            val previousError = model.fiscalizationErrorProvider.getFiscalizationError(receiptId)
            // The error is stored only when its text differs, ignoring case, from the last stored
            // error for this receipt, so repeated attempts do not pile up identical records. When
            // there is no previous error the comparison is against null and the error is saved.
            if (!previousError?.content.equals(fiscalizationErrorEntity.content, false)) {
                model.fiscalizationErrorProvider.saveFiscalizationError(fiscalizationErrorEntity)
            }
            return
        }

        // --- Journal check ---
        if (!checkJournalTotals(receipt, receiptId)) {
            val fiscalizationError = FiscalizationErrorEntity(EntityId(), receiptId, Date(),
                    "Journals not matching receipt total")
            val previousError = model.fiscalizationErrorProvider.getFiscalizationError(receiptId)
            if (previousError?.content.equals(fiscalizationError.content, false)) {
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

        // A missing VAT payer setting counts as not a VAT payer.
        val vatPayer = model.configService.getConfig()!!.company.isVatPayer ?: false

        // --- Fiscalization on/off check ---
        if (model.configService.getConfig()!!.fiscalization.fiscalisationOn != true ||
                receipt.fisc_meta?.get("fiscOff") == 1) {
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(Document("fiscOff", 1), FiscalizationTurnedOffWarning(model.applicationContext
                    .getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)))
            return
        }

        // Training receipts are always skipped; in training mode every receipt type other than a
        // plain receipt is skipped too.
        if (receipt.isTrainingReceipt == true || (model.settingsProvider.trainingMode &&
                        receipt.receiptType != ReceiptEntity.Companion.ReceiptType.RECEIPT)) {
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(Document("fiscOff", 1), FiscalizationTestModeWarning(model.applicationContext
                    .getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)))
            return
        }

        var tipoPago = ""
        try {
            tipoPago = findPaymentMethodType(receipt)

            // Only the listed labels are mapped to their fiscalization ids; any other value is
            // passed on unchanged.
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
            completion?.invoke(null, getErrorNotifications(R.string.error_invalid_payment_method_type, receipt.paymentMethodFilter ?: "-"))
            return
        }

        // --- Virman (bank transfer) fiscalization turned off ---
        if (tipoPago == VirmanPaymentType.FISCALIZATION_ID) {
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(Document("fiscOff", 1), FiscalizationTestModeWarning(model.applicationContext
                    .getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)))
            return
        }

        // A bank transfer by a domestic business client is excluded only when the company is not a
        // VAT payer.
        val isBankTransferAndDomesticAndNotVatPayer = tipoPago == BankTransferPaymentType.FISCALIZATION_ID &&
                (receipt.clientType == ClientType.BUSINESS) &&
                (receipt.companyType == CompanyType.DOMESTIC) &&
                !vatPayer

        // Receipts for foreign business clients are excluded whatever the payment type.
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
            completion?.invoke(Document("fiscOff", 1), getErrorNotifications(R.string.
            fiscalization_fiscalization_for_receipt_paid_by_card_is_inactive)
            )
            return
        }

        // Only an unset flag is switched to true; an explicit false is left as it is.
        if (receipt.fiscalizable == null) {
            model.receiptProvider.setFiscalizable(receiptId, true)
        }

        val certificatePassword = model.fiscalizationService.certificatePassword
        // Both the stored certificate password and the certificate bytes are required.
        if (certificatePassword == null || certBytes == null) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_cert_not_found))
            return
        }

        val nombreCert = getCertificateName(model)
        if (nombreCert == null || nombreCert.isEmpty()) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_cert_not_found))
            return
        }

        val err = isValidCert(certBytes, certificatePassword)

        if (err != null) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_cert_not_valid))
            return
        }

        // --- Certificate credentials ---
        val credentials = certificatePassword.toCharArray()
        val privateKey = getPrivateKey(certBytes, credentials)

        // --- Certificate expiry check ---
        val cert = getCertificate(certBytes, certificatePassword.toCharArray())
        // A certificate that cannot be read counts as not expired here and is caught by the null
        // check below.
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

        // The company id must be a non-empty String; any other type fails here.
        if (companyId !is String || companyId.isEmpty()) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error))
            return
        }

        var pos: String? = null
        var est: String? = null
        var nombre: String? = null

        try {
            // The receipt number must hold at least three parts separated by "/", read in the
            // order nombre, est, pos; for example "15/POS1/2" gives nombre 15, est POS1 and pos 2.
            // A null number or fewer parts leaves a field null and fails the check below.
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

        // Totals must lie in the closed range -999999999999.99 to 999999999999.99; compareTo
        // returns 1 above the upper bound and -1 below the lower one.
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
        val cashier = model.userService.getCurrentUser()?._id?.toHexString()
                ?.let { model.configService.getConfig()!!.users.getUser(it) }

        val tin = cashier?.croatiaLocalization?.oib

        val paragon = receipt.getCroatiaReceiptEntity()?.paragon

        // A missing or non-Boolean firstSendAttempted value gives false for the request, but the
        // raw value is what goes into the metadata.
        val firstSendAttempted = receipt.fisc_meta?.get("firstSendAttempted")
        @Suppress("UNCHECKED_CAST")
        val test = firstSendAttempted as? Boolean ?: false

        // The test mode stored on the receipt takes priority; the config value is used only when
        // the receipt has none.
        @Suppress("UNCHECKED_CAST")
        val testMode = (receipt.fisc_meta?.get("testMode")
                ?: (model.configService.getConfig()!!.fiscalization.testMode == true))
        // Line taxes are built from the receipt lines; unreadable lines and invalid VAT rates each
        // map to their own error message.
        val lines = model.getReceiptLineProvider().find(receiptId).toList()
        val listVat = model.configService.getConfig()!!.vats.getAllVats()
        val vatlabels: MutableList<String> = ArrayList()
        for (vat in listVat) {
            if (vat.label != null) {
                vatlabels.add(vat.label!!)
            }
        }

        val taxTypes: MutableList<String> = ArrayList()
        for (type in TaxTypes.values()) {
            taxTypes.add(type.name)
        }

        val taxes = try {
            CreateTaxes(lines, taxTypes, vatPayer, model)
        } catch (ex: ReceiptLinesReadError) {
            completion?.invoke(null, getErrorNotifications(R.string.err_receipt_line_error))
            return
        } catch (ex: InvalidVATError) {
            completion?.invoke(null, getErrorNotifications(R.string.err_invalid_tax, ex.message ?: "-"))
            return
        }

        val issuerCode = receipt.fisc_meta?.get("issuerProtectionCode") as String?
        Log.d("FiscalizerCro", "issuerCode " + issuerCode)

        val cashierName = model.userService.getCurrentUser()?.name
        val business = receipt.partnerId?.let { PartnerAdapter().findPartnerById(it) }

        // The buyer id stored in the receipt metadata wins; otherwise the receipt's partner
        // company id, then the partner record's company id.
        var buyerId = receipt.fisc_meta?.get("buyerId")
        if (receipt.fisc_meta == null || buyerId == null) {
            buyerId = receipt.partnerCompanyId ?: business?.companyId
        }

        Log.v(this::class.java.name, "making fisc meta")
        // Both the company id and the cashier's OIB must pass validateOib before any request is
        // built.
        if (!validateOib(companyId)) {
            completion?.invoke(null, getErrorNotifications(R.string.companyid_invalid_format))
            return
        }

        if (!validateOib(tin)) {
            completion?.invoke(null, getErrorNotifications(R.string.cashier_tin_invalid_format))
            return
        }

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
        // VAT payers send the total summed from the computed taxes, others send the receipt total
        // as it stands.
        val fiscalTotal = if (vatPayer) getTotalFromTaxes(taxes.getTaxes()) else receipt.total
        val buyerOib = if (shouldSendBuyerOibOnFiscalization(receipt)) receipt.partnerVatId ?: business?.companyId else null
        // The buyer OIB is never sent for bank transfer payments.
        val buyerOibParam = if (tipoPago == BankTransferPaymentType.FISCALIZATION_ID) null else buyerOib
        val receiptRequest = ReceiptFactory.create(companyId, tin, vatPayer, closeDate
                ?: Date(), posTime, nombre, est, pos,
                taxes.getTaxes(), fiscalTotal, tipoPago, paragon, test, issuerCode, privateKey, buyerOibParam)

        // The protection code produced by the request replaces the one put in the metadata
        // earlier, so the value from ReceiptFactory is what gets stored.
        meta.append("issuerProtectionCode", receiptRequest.receipt.issuerProtectionCode)
        val issuerCode1 = receiptRequest.receipt.issuerProtectionCode
        Log.d("FiscalizerCro", "issuerCode 33  " + issuerCode1)

        Log.v(this::class.java.name, "Apply sign")
        val signedXml = applySignature(receiptRequest, privateKey, cert)
        Log.d(this::class.java.name, signedXml.result)

        // Any keystore, signature or XML error during signing aborts before the request is sent.
        if (signedXml.hasKeystoreError || signedXml.hasSignatureError || signedXml.hasXmlError) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error))
            return
        }

        val rec = applyEnvelope(signedXml.result)
        Log.d("FiscalizerCro", "receipt xml " + rec)

        val keystore = getKeystore(certBytes, certificatePassword.toCharArray())

        val post = PostInvoice("https://cis.porezna-uprava.hr:8449/FiskalizacijaService", rec, keystore, certificatePassword)
        val responseInvoice = post.getReceiptResponse()
        val fik = responseInvoice?.jir
        // The jir from the response is saved as "fik" only when present and non-empty.
        if (!fik.isNullOrEmpty()) {
            meta.append("fik", fik)
        }

        // When enabled, the request envelope and the raw server reply are stored with an empty
        // error text as a log of the exchange.
        if (model.configService.getConfig()!!.fiscalization.saveFiscalizationMessages == true) {
            val fiscalizationErrorEntity5 = FiscalizationErrorEntity(EntityId(), receiptId, Date(), "", rec, post.result)
            model.fiscalizationErrorProvider.saveFiscalizationError(fiscalizationErrorEntity5)
        }

        if ((model.applicationContext as? Application)?.useTestFragment == true) {
            val fiscalizationErrorEntity5 = FiscalizationErrorEntity(EntityId(), receiptId, Date(), receiptNumber, rec, post.result)
            model.fiscalizationErrorProvider.saveFiscalizationError(fiscalizationErrorEntity5)
        }

        Log.d("FiscalizerCro", "RECEIPT RESPONSE " + responseInvoice)
        Log.v(this::class.java.name, "Invoice post done")
        Log.v(this::class.java.name, post.result ?: "No data in input stream from server")

        // Server errors are joined one per line as "code: message"; without them the generic error
        // response from the post is used.
        val error = if ((responseInvoice?.errors?.errors != null) && !(responseInvoice.errors?.errors!!.isEmpty())) {
            val errorMessage = StringBuilder()
            responseInvoice?.errors?.errors?.forEach { ex ->
                errorMessage.append(ex.errorCode).append(": ").append(ex.errorMessage).append('\n')
            }
            if (errorMessage.isNotEmpty()) errorMessage.toString() else null
        } else post.getErrorResponse()

        Log.v(this::class.java.name, error ?: "No error response")
        // An error while offline is not treated as a failure: the metadata is saved and the caller
        // gets a connection warning instead.
        if (error != null && !post.isOffline) {
            val fiscalizationErrorEntity4 = FiscalizationErrorEntity(EntityId(), receiptId, Date(), error.toString())
            model.fiscalizationErrorProvider.saveFiscalizationError(fiscalizationErrorEntity4)
            completion?.invoke(null, getErrorNotifications(error))
            return
        } else {
            // Metadata is saved both on success and when offline.
            model.receiptProvider.setFiscMeta(receiptId, meta)
            if (post.isOffline) {
                completion?.invoke(meta, ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline)))
            } else {
                completion?.invoke(meta, null)
            }

            return
        }
    }

}
