package com.torratix.ecr.cro.fiscalization

import com.torratix.ecr.cro.fiscalization.model.FeeType
import com.torratix.ecr.cro.fiscalization.model.HeaderType
import com.torratix.ecr.cro.fiscalization.model.OtherTaxType
import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecr.cro.fiscalization.model.ReceiptNumberType
import com.torratix.ecr.cro.fiscalization.model.ReceiptRequest
import com.torratix.ecr.cro.fiscalization.model.ReceiptType
import com.torratix.ecr.cro.fiscalization.model.SequenceMarkType
import com.torratix.ecr.cro.fiscalization.model.TaxesType

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.PrivateKey
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Builds the receipt fiscalization request (RacunZahtjev): header, receipt data, tax groups and
 * the issuer protection code (ZKI).
 */
object ReceiptFactory {
    private val format = SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss", Locale.US)
    private val formatForIssuerCode = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US)
    private const val XML_DECIMAL_SCALE = 2

    fun create(
        issuerId: String,
        operatorId: String? = null,
        isVatPayer: Boolean,
        receiptDateTime: Date,
        requestDateTime: Date?,
        sequenceNumber: String,
        premiseMark: String,
        posMark: String,
        taxes: Taxes,
        receiptTotal: BigDecimal,
        paymentCode: String,
        paragon: String? = null,
        isSubsequentDelivery: Boolean,
        issuerCode: String?,
        privateKey: PrivateKey,
        recipientOib: String? = null
    ): ReceiptRequest {
        val messageDateTime = requestDateTime ?: Calendar.getInstance().time
        val request = ReceiptRequest()
        request.header = createHeader(messageDateTime)
        request.receipt = createReceipt(
            issuerId, operatorId, isVatPayer, receiptDateTime, sequenceNumber, premiseMark, posMark,
            taxes, receiptTotal, paymentCode, paragon, isSubsequentDelivery, issuerCode, privateKey, recipientOib
        )
        return request
    }

    private fun createReceipt(
        issuerId: String,
        operatorId: String?,
        isVatPayer: Boolean,
        receiptDateTime: Date,
        sequenceNumber: String,
        premiseMark: String,
        posMark: String,
        taxes: Taxes,
        receiptTotal: BigDecimal,
        paymentCode: String,
        paragon: String?,
        isSubsequentDelivery: Boolean,
        issuerCode: String?,
        privateKey: PrivateKey,
        recipientOib: String?
    ): ReceiptType {
        val receipt = ReceiptType()
        val total = receiptTotal.setScale(XML_DECIMAL_SCALE, RoundingMode.HALF_UP)
        receipt.oib = issuerId
        receipt.isUSustPdv = isVatPayer
        receipt.dateTime = format.format(receiptDateTime)
        receipt.sequenceMark = SequenceMarkType.N
        receipt.receiptNumber = createReceiptNumber(sequenceNumber, premiseMark, posMark)
        setTaxes(receipt, taxes)
        receipt.totalAmount = total.toString()
        receipt.operatorOib = operatorId
        receipt.isSubsequentDelivery = isSubsequentDelivery
        if (paragon != null)
            receipt.receiptParagonNumber = paragon
        if (taxes.fees.isNotEmpty())
            receipt.fees = ArrayList<FeeType>(taxes.fees.values)
        receipt.paymentMethod = PaymentMethodType.valueOf(paymentCode)
        if (!recipientOib.isNullOrEmpty())
            receipt.recipientOib = recipientOib

        // ZKI: OIB + date/time + receipt number parts + total, signed and hashed. A stored code is
        // reused so a resent receipt keeps the code it was printed with.
        receipt.issuerProtectionCode = if (issuerCode.isNullOrEmpty()) {
            IssuerProtectionCode(
                issuerId,
                formatForIssuerCode.format(receiptDateTime),
                sequenceNumber + premiseMark + posMark,
                total,
                privateKey
            ).result
        } else issuerCode
        return receipt
    }

    fun createReceiptNumber(sequenceNumber: String, premiseMark: String, posMark: String): ReceiptNumberType {
        val number = ReceiptNumberType()
        number.sequenceNumber = sequenceNumber
        number.premiseMark = premiseMark
        number.posMark = posMark
        return number
    }

    /**
     * Writes the VAT, consumption tax and other tax groups and the VAT-free and margin amounts;
     * empty groups and zero amounts are left out of the request.
     */
    fun setTaxes(receipt: ReceiptType, taxes: Taxes) {
        if (taxes.vats.isNotEmpty())
            receipt.vats = ArrayList(taxes.vats.values.map { toTaxesType(it) })
        if (taxes.consumptionTaxes.isNotEmpty())
            receipt.consumptionTaxes = ArrayList(taxes.consumptionTaxes.values.map { toTaxesType(it) })
        if (taxes.otherTaxes.isNotEmpty())
            receipt.otherTaxes = ArrayList(taxes.otherTaxes.map { (name, info) ->
                OtherTaxType().apply {
                    this.name = name
                    rate = decimal(info.taxRate)
                    base = decimal(info.vatBase)
                    amount = decimal(info.tax)
                }
            })
        if (taxes.taxFreeAmount.signum() != 0)
            receipt.freeOfVatAmount = decimal(taxes.taxFreeAmount)
        if (taxes.marginAmount.signum() != 0)
            receipt.marginAmount = decimal(taxes.marginAmount)
    }

    private fun toTaxesType(info: VatInfo) = TaxesType().apply {
        rate = decimal(info.taxRate)
        base = decimal(info.vatBase)
        amount = decimal(info.tax)
    }

    private fun decimal(value: BigDecimal) = value.setScale(XML_DECIMAL_SCALE, RoundingMode.HALF_UP).toString()

    private fun createHeader(dateTime: Date): HeaderType {
        val header = HeaderType()
        header.messageId = UUID.randomUUID().toString()
        header.dateTime = format.format(dateTime)
        return header
    }
}
