/*
 * Closes a cancellation receipt inside one MongoDB transaction. It picks the next closed-receipt
 * sequence number, builds the closed receipt number, and works out the currency rate and total. It
 * hands these to CancellationReceiptUpsertor to write the receipt, then updates stock outside
 * training mode and closes the receipt's items through the provider. Finally it registers
 * CancellationReceiptPaymentsCompletion, so the caller gets the stored error if the transaction
 * succeeds and a new error if it fails. Unlike the ordinary close, it draws a fresh sequence
 * number rather than parsing one, and it may rescale totals of original receipts closed in HRK
 * before 2023.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.user.User
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import org.bson.Document

internal class CancellationReceiptTransaction(
    private val provider: ReceiptProvider,
    private val receipt: ReceiptEntity,
    private val receiptEntity: ReceiptEntity,
    private val paidWithCurrencyCode: String,
    private val originalExchangeRate: BigDecimal?,
    private val originalTotalCurrencyPayment: BigDecimal?,
    private val originalReceipt: ReceiptEntity?,
    private val receiptId: EntityId,
    private val closeDate: Date,
    private val user: User,
    private val fiscMeta: Document?,
    private val error: Error?,
    private val completion: ((Error?) -> Unit)?,
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        // The training counter is used only when training sequence numbers are enabled and either
        // the receipt is TRAINING or training mode is on. Every other case draws from the regular
        // closed-receipt counter.
        val newReceiptNumberSequence = if (provider.shouldUseTrainingSequenceNumbers) {
            if (receipt.receiptType == ReceiptEntity.Companion.ReceiptType.TRAINING || provider.model.settingsProvider.trainingMode) {
                provider.receiptNumberBuilder.nextClosedReceiptSequenceNumberTrainingMode()
            } else {
                provider.receiptNumberBuilder.nextClosedReceiptSequenceNumber()
            }
        } else {
            provider.receiptNumberBuilder.nextClosedReceiptSequenceNumber()
        }

        // Marks stored in the receipt's own fiscal metadata take priority over the configured
        // establishment marks. A stored value must be a String or absent, because the cast throws
        // on any other type.
        val establishmentMark = receiptEntity.fisc_meta?.get("establishmentMark") as String? ?: provider.model.configService.config.establishment.establishmentMark
        val posMark = receiptEntity.fisc_meta?.get("posMark") as String? ?: provider.model.configService.config.establishment.posMark
        // When both marks are known, the full number comes from
        // receiptNumberBuilder.build(receipt). If either mark is null, the bare sequence number is
        // used instead, so sequence 42 gives "42".
        val manualReceiptNumber = if (posMark != null && establishmentMark != null) provider.receiptNumberBuilder.build(receipt) else newReceiptNumberSequence.toString()
        // Each branch of the when below assigns exchangeRate exactly once. totalInChosenCurrency
        // is a var because the HRK rescale further down may replace it.
        val exchangeRate: BigDecimal?
        var totalInChosenCurrency: BigDecimal? = null

        val isBaseCurrency = paidWithCurrencyCode == provider.model.configService.config.currency.baseCurrencyCode
        // Worked cases: a foreign currency with both originals known reuses them. A foreign
        // currency without an original total converts at the configured rate. The base currency,
        // or a foreign currency with a total but no rate, falls to the else branch.
        when {
            // Reuse the original rate and total when both are known
            originalExchangeRate != null && originalTotalCurrencyPayment != null && !isBaseCurrency -> {
                exchangeRate = originalExchangeRate
                totalInChosenCurrency = originalTotalCurrencyPayment
            }

            // Otherwise derive them from the configured currency
            originalTotalCurrencyPayment == null && !isBaseCurrency -> {
                exchangeRate = provider.model.configService.config.currency.getCurrencyConfigObject(paidWithCurrencyCode)?.exchangeRate
                // A conversion that yields null is stored as zero, not null. exchangeRate stays
                // null if the currency has no config entry.
                totalInChosenCurrency = provider.model.currenciesManager.calculateAmountInForeignCurrency(receipt.total, paidWithCurrencyCode) ?: BigDecimal.ZERO
            }

            else -> {
                // The receipt total is stored unconverted and without a rate.
                exchangeRate = null
                totalInChosenCurrency = receipt.total
            }
        }

        // If the receipt was closed before 2023 in local HRK, we need to convert the total to EUR
        if (originalReceipt != null) {
            // Only cancellations that reference an original receipt can be rescaled.
            val wasClosedBefore2023InHrk = provider.checkClosedBefore2023InHrk(originalReceipt)
            if (wasClosedBefore2023InHrk) {
                // divide with only a RoundingMode keeps the dividend's scale. A total of scale 2
                // is therefore rounded to two decimals here, and setScale below just pads it with
                // zeros to five.
                totalInChosenCurrency = totalInChosenCurrency!!.divide(provider.EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN)
                totalInChosenCurrency = totalInChosenCurrency.setScale(5, RoundingMode.HALF_UP)
            }
        }

        // Update receipt object
        val receiptType = if (receipt.receiptType == ReceiptEntity.Companion.ReceiptType.ORDER) {
            // An ORDER is closed as TRAINING in training mode and as RECEIPT otherwise, and any
            // other type is kept. The result goes both to the upsertor and to closeReceiptItems,
            // so the receipt and its journal entries agree.
            if (provider.model.settingsProvider.trainingMode) {
                ReceiptEntity.Companion.ReceiptType.TRAINING
            } else {
                ReceiptEntity.Companion.ReceiptType.RECEIPT
            }
        } else {
            receipt.receiptType
        }

        // The receipt document is written first, before the stock and item steps.
        ReceiptAdapter().withUpsertor(
            transaction,
            receiptId,
            CancellationReceiptUpsertor(
                provider = provider,
                user = user,
                closedReceiptNumber = manualReceiptNumber,
                nextSequenceNumber = newReceiptNumberSequence,
                closeDate = closeDate,
                paidWithCurrencyCode = paidWithCurrencyCode,
                exchangeRate = exchangeRate,
                totalInChosenCurrency = totalInChosenCurrency,
                receiptType = receiptType,
                fiscMeta = fiscMeta,
                receiptEntity = receiptEntity,
                error = error,
                receipt = receipt,
            )
        )


        // Update stock values here when not in training mode
        if (!provider.model.settingsProvider.trainingMode) {
            // This is gated on the current training-mode setting, not on the receipt type, so a
            // TRAINING receipt closed outside training mode still updates stock.
            provider.updateStockValues(receiptId)
        }

        // Close all order items, their journal entries and transactions
        provider.closeReceiptItems(
            transaction = transaction,
            receiptId = receiptId,
            closeDate = closeDate,
            receiptType = receiptType,
        )

        // When the payments return call the completion block
        transaction.onComplete(
            CancellationReceiptPaymentsCompletion(
                completion = completion,
                error = error,
            )
        )
    }
}
