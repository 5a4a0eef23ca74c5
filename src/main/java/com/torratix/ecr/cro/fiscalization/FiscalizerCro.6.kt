package com.torratix.ecr.cro.fiscalization

import android.util.Log
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.paymentTypes.BankTransferPaymentType
import com.torratix.ecr.cro.paymentTypes.CardPaymentType
import com.torratix.ecr.cro.paymentTypes.CashPaymentType
import com.torratix.ecr.cro.paymentTypes.CheckPaymentType
import com.torratix.ecr.cro.paymentTypes.OtherPaymentType
import com.torratix.ecr.cro.paymentTypes.VirmanPaymentType
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorEntity
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTestModeWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTurnedOffWarning
import com.torratix.ecrmodel.fiscalization.Fiscalizer
import java.math.BigDecimal
import java.security.cert.X509Certificate
import java.util.Date
import java.util.NoSuchElementException
import java.util.StringTokenizer
import org.bson.Document

class FiscalizerCro(private val model: Model) : Fiscalizer() {

    companion object {
        private const val TAG = "FiscalizerCro"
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
        if (model.configService.config.fiscalization.fiscalisationOn == true) {
            // Receipts already marked fiscOff = 1 skip fiscalization and complete with the
            // turned-off warning.
            if (receipt.fisc_meta == null || receipt.fisc_meta?.get("fiscOff") != 1) {
                val isUnVATObveznik = model.configService.config.company.isVatPayer == true
                // Training receipts are never sent. They complete with fiscOff = 1 and a test-mode
                // warning.
                if (receipt.isTrainingReceipt == true) {
                    completion?.invoke(Document("fiscOff", 1),
                            FiscalizationTestModeWarning(model.applicationContext.getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)),
                            null)
                    return
                }
                //Payment type
                if (!paymentMethod.type.isNullOrEmpty()) {
                    // Known display names are mapped to fiscal IDs. Any other type string passes
                    // through unchanged.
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
                    // Virman payments are never fiscalized. The receipt is marked not fiscalizable
                    // and completes with fiscOff = 1 and no error.
                    if (paymentType == VirmanPaymentType.FISCALIZATION_ID) {
                        model.receiptProvider.setFiscalizable(receiptId, false)
                        completion?.invoke(Document("fiscOff", 1), null, null)
                        return

                    }
                    // A bank transfer is sent only when shouldSendB2BBankTransferOnFiscalization
                    // allows it. Otherwise it is handled the same way as Virman.
                    if (paymentType == BankTransferPaymentType.FISCALIZATION_ID
                            && !shouldSendB2BBankTransferOnFiscalization(receipt, isUnVATObveznik)) {
                        model.receiptProvider.setFiscalizable(receiptId, false)
                        completion?.invoke(Document("fiscOff", 1), null, null)
                        return
                    }
                    // Completes with fiscOff = 1 together with an error notification, so the
                    // caller gets both.
                    if (receipt.fiscalizable == false && model.configService.config.fiscalization.fiscalizeReceiptPaidByCard == true) {
                        completion?.invoke(Document("fiscOff", 1), getErrorNotifications(R.string.fiscalization_fiscalization_for_receipt_paid_by_card_is_inactive), null)
                        return
                    }

                    // Certificate information
                    val certPassword = model.fiscalizationService.getCertificatePassword()

                    // Both the stored certificate password and the certificate bytes are required
                    // before any signing.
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
                    // A non-null result from isValidCert means the certificate failed validation.
                    if (isValidCert(certBytes, certPassword) != null) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_cert_not_valid), null)
                        return
                    }
                    // The key and certificate are both loaded from the same bytes and password,
                    // and both must load for signing.
                    val privateKey = getPrivateKey(certBytes, certPassword.toCharArray())
                    x509Certificate = getCertificate(certBytes, certPassword.toCharArray())
                    if (x509Certificate == null || privateKey == null) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error), null)
                        return
                    }
                    //Verifiy receipt data
                    //Verify user data
                    val companyId = getCompanyId(receipt) //VAT ID
                    // An empty or non-string company ID stops the call with the certificate error
                    // message.
                    if (companyId !is String || companyId.isEmpty()) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error), null)
                        return
                    }

                    //Receipt number parts
                    var certEstablishmentMark: String? = null
                    var certPosMark: String? = null
                    var locationNumber: String?
                    try {
                        // The receipt number is split on "/" into location, establishment mark and
                        // POS mark, in that order. For example, "15/POS1/2" gives location "15",
                        // establishment "POS1" and POS mark "2". A null number throws
                        // NullPointerException and a missing part throws NoSuchElementException;
                        // both leave a part null, which the check below rejects.
                        val tokenizer = StringTokenizer(receiptNumber, "/")
                        locationNumber = tokenizer.nextToken()
                        certEstablishmentMark = tokenizer.nextToken()
                        // A missing third part is caught here so that certPosMark stays null
                        // instead of also resetting locationNumber. The null check after this
                        // block still rejects that case.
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

                    // The total must fit within plus or minus 999999999999.99. Values outside that
                    // range are rejected before any request is built.
                    if (receipt.total.compareTo(BigDecimal("999999999999.99")) == 1 ||
                            receipt.total.compareTo(BigDecimal("999999999999.99").negate()) == -1) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_total_amount_overflow), null)
                        return
                    }

                    val registerer = model.configService.config.establishment.responsiblePerson
                    val posTime = Date()
                    // The operator OIB comes from the current user's configured Croatian
                    // localization. It is null if there is no user or no setting, and validateOib
                    // below must accept it.
                    val operatorOib = model.userService.currentUser?._id?.toHexString()?.let {
                        model.configService.config.users.getUser(it)
                    }?.croatiaLocalization?.oib

                    val issuerCode = receipt.croatiaReceiptEntity?.paragon
                    val firstSendAttemptedValue = receipt.fisc_meta?.get("firstSendAttempted")
                    // Only a stored boolean true counts as a first send attempt; null or any other
                    // value means false. The raw value, not this flag, is the one copied into the
                    // fiscal meta data.
                    val firstSendAttempted = (firstSendAttemptedValue == true)
                    // A testMode already stored in the receipt's fiscal meta data wins over the
                    // current configuration. This keeps a resend in the mode the receipt was first
                    // sent in.
                    val testMode = receipt.fisc_meta?.get("testMode") ?: (model.configService.config.fiscalization.testMode == true)

                    val receiptLines = model.receiptLineProvider.find(receiptId).toList()
                    val vatLabels = model.configService.config.vats.allVats.mapNotNull { it.label }
                    // Read and tax errors from CreateTaxes are turned into completion errors, so
                    // nothing reaches the service with bad lines.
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
                    // A stored issuer protection code is reused. It is passed to TipFactory along
                    // with the freshly read paragon.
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
                    // When isUnVATObveznik is true, the total sent is summed from the computed
                    // taxes rather than taken from receipt.total.
                    val totalAmountAfterTax = if (isUnVATObveznik) getTotalFromTaxes(taxes.taxes) else receipt.total
                    val tipSignedXml = applyTipSignature(
                            TipFactory.create(companyId, operatorOib, isUnVATObveznik, closeDate
                                    ?: Date(), posTime, locationNumber, certEstablishmentMark, certPosMark,
                            taxes.taxes, totalAmountAfterTax, paymentType, issuerCode,
                            firstSendAttempted, issuerCodeFromFiscMeta, tipAmount, privateKey), privateKey,
                            x509Certificate)

                    Log.d(this::class.java.name, "tip signed " + tipSignedXml.result)
                    // Any keystore, signature or XML error while signing stops the call before
                    // anything is sent.
                    if (tipSignedXml.hasKeystoreError || tipSignedXml.hasSignatureError
                            || tipSignedXml.hasXmlError) {
                        completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error), null)
                        return
                    }
                    val decinal = applyEnvelope(tipSignedXml.result)
                    // The TLS keystore for the request is built from the same certificate bytes
                    // and password used for signing.
                    val fiscalizationKeyStore = getKeystore(certBytes, certPassword.toCharArray())
                    val tipInvoice = PostInvoice(endPoint, decinal, fiscalizationKeyStore, certPassword)
                    val tipResponse = tipInvoice.getTipResponse()
                    Log.d(TAG, "tipResponse " + tipResponse)
                    Log.d(TAG, "tipresponseMessage " + tipResponse?.tipResponseMessage?.message)
                    // An error list from the service takes priority over the transport-level
                    // errorResponse; a non-empty list always yields non-null text, with each entry
                    // written as "code: message" on its own line.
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
                    // An error is recorded and reported only when the service was reached. When
                    // offline, the call falls through and still completes with fiscal meta data
                    // plus a ConnectionWarning, so the tip can be sent again later.
                    if (response != null && !tipInvoice.isOffline) {
                        val error = FiscalizationErrorEntity(EntityId(), receiptId, Date(), response.toString())
                        model.fiscalizationErrorProvider.saveFiscalizationError(error)

                        completion?.invoke(null, getErrorNotifications(response), tipResponse?.tipResponseMessage?.message)
                        return
                    }
                    // The companyVATId value is copied from the receipt's existing fiscal meta
                    // data, not from the computed companyId.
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

                    // The offline result still carries the fiscal meta data, but with a
                    // ConnectionWarning attached.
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

}
