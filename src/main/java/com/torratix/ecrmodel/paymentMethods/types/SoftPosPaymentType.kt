/*
 * Charges a receipt through an external soft POS terminal app. pay checks the receipt ID, the
 * payment currency code and the sign of the price, and converts the price to an integer minor
 * amount. It then checks asynchronously that the terminal is installed and that a terminal ID is
 * configured before payWithSoftPos sends the request. payWithSoftPos resolves the base currency's
 * three-digit numeric code and calls processPayment, and it saves transaction metadata only for a
 * Completed status. Each failure path calls completion with an error and returns.
 */
package com.torratix.ecrmodel.paymentMethods.types

import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.paymentMethods.PaymentType
import com.torratix.ecrmodel.user.SoftPosError

import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

/**
 * A payment type for receipt payments we handle from SoftPos
 */
open class SoftPosPaymentType(model: Model) : PaymentType(model) {

    override val id: String = ID
    override val nameResourceId: Int = R.string.payment_type_name_soft_pos_local
    override val localizedNameResourceId: Int = R.string.payment_type_name_soft_pos

    companion object {
        const val ID = "SoftPos"
        const val KEY_TRANSACTION_TYPE_PURCHASE: String = "Purchase"
        const val TAG = "SoftPosPaymentType"
    }

    override fun pay(
        receipt: ReceiptEntity,
        price: BigDecimal,
        paymentCurrencyCode: String?,
        completion: (Error?) -> Unit
    ) {
        val receiptId = receipt._id
        if (receiptId == null) {
            completion(Error(model.applicationContext.getString(R.string.error_soft_pos_transaction_receipt_id_null)))
            return
        }

        if (paymentCurrencyCode.isNullOrBlank()) {
            Log.e(TAG, "Currency was null")
            completion(SoftPosError(model.applicationContext.getString(R.string.error_currency_code_unavailable)))
            return
        }

        val strippedPrice: BigDecimal = price.stripTrailingZeros()

        // A zero price passes this check; only values below zero are rejected, with a SoftPosError
        // that carries no message.
        val hasNegatedPrice: Boolean = strippedPrice < BigDecimal.ZERO
        if (hasNegatedPrice) {
            completion(SoftPosError())
            return
        }

        //SoftPOS handles payment in cents and not partial cents,
        //therefore multiplying the major unit to get the minor integer unit
        val integerTransactionAmount = strippedPrice.multiply(BigDecimal("100")).toInt()

        model.softPosService.verifyIfTerminalInstalled { isTerminalInstalled ->
            if (!isTerminalInstalled) {
                completion(SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_not_installed)))
                return@verifyIfTerminalInstalled
            }
            // This is read inside the callback, so it is the terminal ID configured when the
            // install check finishes.
            val terminalId = model.configService.config.softpos.getTerminalId()
            if (terminalId.isNullOrBlank()) {
                completion(SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_no_terminal_id)))
                return@verifyIfTerminalInstalled
            }
            // The payment's currency code is only stored with the metadata; the amount is in the
            // base currency and is sent with the base currency's numeric code below.
            payWithSoftPos(terminalId, receiptId, integerTransactionAmount, paymentCurrencyCode) { error ->
                completion(error)
            }
        }
    }

    private fun payWithSoftPos(
        terminalId: String,
        receiptId: EntityId,
        integerTransactionAmount: Int,
        paymentCurrencyCode: String?,
        completion: (error: SoftPosError?) -> Unit
    ) {
        Log.d(TAG, "initializePayment started")

        /**
         * ISO 4217 numeric code of the base currency, in which the amount is given
         */
        val currencyNumericCode = runCatching { Currency.getInstance(model.configService.config.currency.baseCurrencyCode).numericCode }.getOrNull()
        if (currencyNumericCode == null) {
            Log.e(TAG, "Currency code has no numeric code")
            completion(SoftPosError(model.applicationContext.getString(R.string.error_currency_code_unavailable)))
            return
        }
        // Pads to three digits, so a numeric code of 36 becomes 036 while 978 stays 978.
        val currencyISOCode = String.format(Locale.ROOT, "%03d", currencyNumericCode)

        model.softPosService.processPayment(integerTransactionAmount, currencyISOCode, KEY_TRANSACTION_TYPE_PURCHASE, terminalId) { requestId, status, transactionId, error ->
            if (error != null) {
                completion(error)
                return@processPayment
            }

            // A missing request ID fails the payment even when the status is Completed.
            if (requestId == null) {
                completion(SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_transaction_request_id_null)))
                return@processPayment
            }

            // Matching is exact and case-sensitive; a null or any other status is reported as an
            // unknown error, and no metadata is saved.
            when (status) {
                "Completed" -> {
                    // Records the minor amount and numeric code actually charged, together with
                    // the payment currency code the caller passed in.
                    model.softPosService.saveMetaData(
                        receiptId, requestId, transactionId,
                        integerTransactionAmount, currencyISOCode,
                        terminalId, paymentCurrencyCode
                    )
                    completion(null)
                }

                "Cancelled" -> {
                    completion(SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_payment_cancelled)))
                }

                else -> {
                    completion(SoftPosError(model.applicationContext.getString(R.string.error_unknown)))
                }
            }
        }
    }

}
