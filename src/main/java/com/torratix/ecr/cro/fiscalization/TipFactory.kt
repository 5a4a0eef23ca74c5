/*
 * Builds a tip request for fiscalization. create picks the message time, which is the given
 * request time or the current time, adds a header with a random message ID, and hands everything
 * else to createTip. createTip fills the receipt from the issuer, receipt time, receipt number,
 * taxes, total and payment code. It then either computes the issuer protection code from the tip
 * amount and the private key or uses a supplied code. Finally it attaches a TipType carrying the
 * rounded tip amount and the same payment code.
 */
package com.torratix.ecr.cro.fiscalization

import com.torratix.ecr.cro.fiscalization.model.FeeType
import com.torratix.ecr.cro.fiscalization.model.HeaderType
import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecr.cro.fiscalization.model.ReceiptType
import com.torratix.ecr.cro.fiscalization.model.SequenceMarkType
import com.torratix.ecr.cro.fiscalization.model.TipRequest
import com.torratix.ecr.cro.fiscalization.model.TipType

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.PrivateKey
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

object TipFactory {
    /**
     * Day-first date joined to the time by a literal T; no time zone is set, so the JVM default
     * zone applies.
     */
    private val format = SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss", Locale.US)
    /**
     * Same fields separated by a space instead of T; used only as input to the protection code.
     */
    private val formatForIssuerCode = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US)
    /**
     * Amounts are sent with two decimals, rounding half up, so 10.005 becomes 10.01 and 7 becomes
     * 7.00.
     */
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
        tipAmount: BigDecimal,
        privateKey: PrivateKey
    ): TipRequest {
        // A null requestDateTime gives the header the current time, while the receipt still uses
        // receiptDateTime.
        val messageDateTime = requestDateTime ?: Calendar.getInstance().time
        val request = TipRequest()
        request.header = createHeader(messageDateTime)
        request.receipt = createTip(
            issuerId, operatorId, isVatPayer, receiptDateTime, sequenceNumber, premiseMark, posMark,
            taxes, receiptTotal, paymentCode, paragon, isSubsequentDelivery, issuerCode, tipAmount, privateKey
        )
        return request
    }

    private fun createTip(
        issuerId: String,
        operatorId: String? = null,
        isVatPayer: Boolean,
        receiptDateTime: Date,
        sequenceNumber: String,
        premiseMark: String,
        posMark: String,
        taxes: Taxes,
        receiptTotal: BigDecimal,
        paymentCode: String,
        paragon: String? = null,
        isSubsequentDelivery: Boolean = false,
        issuerCode: String? = null,
        tipAmount: BigDecimal,
        privateKey: PrivateKey
    ): ReceiptType {
        val receipt = ReceiptType()
        receipt.oib = issuerId
        receipt.isUSustPdv = isVatPayer
        receipt.dateTime = format.format(receiptDateTime)
        receipt.sequenceMark = SequenceMarkType.N
        // The same three strings are also concatenated raw further down as the third input of the
        // protection code.
        val receiptNumber = ReceiptFactory.createReceiptNumber(sequenceNumber, premiseMark, posMark)
        receipt.receiptNumber = receiptNumber
        ReceiptFactory.setTaxes(receipt, taxes)
        receipt.totalAmount = receiptTotal
            .setScale(XML_DECIMAL_SCALE, RoundingMode.HALF_UP).toString()
        receipt.operatorOib = operatorId

        receipt.isSubsequentDelivery = isSubsequentDelivery
        if (paragon != null)
            receipt.receiptParagonNumber = paragon
        if (taxes.fees.isNotEmpty())
            // Fees are set only when the map is non-empty, and their order follows the HashMap's
            // iteration order.
            receipt.fees = taxes.fees.values.toMutableList() as ArrayList<FeeType>
        // valueOf throws IllegalArgumentException unless paymentCode exactly matches a
        // PaymentMethodType constant name.
        receipt.paymentMethod = PaymentMethodType.valueOf(paymentCode)

        // A null or empty issuerCode makes the code be computed here; otherwise the supplied value
        // is used unchanged.
        if (issuerCode.isNullOrEmpty()) {
            val formattedTimestamp = formatForIssuerCode.format(receiptDateTime)
            // Joined with no separator, e.g. "12" + "P1" + "1" gives "12P11".
            val thirdParameter = sequenceNumber + premiseMark + posMark
            receipt.issuerProtectionCode = IssuerProtectionCode(
                issuerId,
                formattedTimestamp,
                thirdParameter,
                tipAmount, // important - need to include tip amount, not receipt total
                privateKey
            ).result
        } else
            receipt.issuerProtectionCode = issuerCode

        // The tip is rounded only for the XML, while the protection code above received the
        // unrounded tipAmount.
        val tipAmountStr = tipAmount.setScale(XML_DECIMAL_SCALE, RoundingMode.HALF_UP).toString()
        // The tip reuses the receipt's payment code, passed as a plain string rather than the
        // enum.
        receipt.tip = createTipType(tipAmountStr, paymentCode)
        return receipt
    }

    private fun createTipType(tipAmount: String?, tipPaymentCode: String?): TipType {
        val tipType = TipType()
        tipType.tipAmount = tipAmount
        tipType.tipPaymentMethodType = tipPaymentCode
        return tipType
    }

    private fun createHeader(dateTime: Date): HeaderType {
        val header = HeaderType()
        // Each request gets a fresh random message ID, so two calls never share a header.
        header.messageId = UUID.randomUUID().toString()
        header.dateTime = format.format(dateTime)
        return header
    }
}
