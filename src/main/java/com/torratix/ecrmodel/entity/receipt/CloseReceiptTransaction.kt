/*
 * Closes an ordinary receipt inside one MongoDB transaction. It takes the sequence number from the
 * prebuilt receiptNumber, or from the training counter, and works out the currency rate and total.
 * It writes the receipt through CloseReceiptUpsertor and marks any linked proforma with
 * CloseReceiptMarkUpsertor. Then it updates stock outside training mode, closes the receipt's
 * items, and registers CloseReceiptCompletion with the caller's completion and the stored error. A
 * malformed receipt number throws before anything is written.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.user.User
import java.math.BigDecimal
import java.util.Date
import org.bson.Document

internal class CloseReceiptTransaction(
    private val provider: ReceiptProvider,
    private val receipt: ReceiptEntity,
    private val receiptNumber: String,
    private val receiptEntity: ReceiptEntity,
    private val paidWithCurrencyCode: String,
    private val originalExchangeRate: BigDecimal?,
    private val originalTotalCurrencyPayment: BigDecimal?,
    private val receiptId: EntityId,
    private val closeDate: Date,
    private val user: User,
    private val fiscMeta: Document?,
    private val error: Error?,
    private val completion: ((Error?) -> Unit)?
): (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        // The training counter is used only when training sequence numbers are enabled and the
        // receipt is TRAINING or training mode is on. Otherwise the number is parsed from
        // receiptNumber.
        val newReceiptNumber = if (provider.shouldUseTrainingSequenceNumbers && (receipt.receiptType == ReceiptEntity.Companion.ReceiptType.TRAINING || provider.model.settingsProvider.trainingMode)) {
            provider.receiptNumberBuilder.nextClosedReceiptSequenceNumberTrainingMode()
        } else {
            val lastPartOfReceiptNumber = if ("/" in receiptNumber) receiptNumber else null
            // The text before the first slash must be an integer. "17/POS1/1" yields 17, while
            // "17" with no slash, or "A/1", throws IllegalArgumentException.
            val numericValue = lastPartOfReceiptNumber?.substringBefore("/")?.toIntOrNull()
            if (lastPartOfReceiptNumber != null && numericValue != null) {
                numericValue
            } else {
                throw IllegalArgumentException("Invalid sequence receipt number format")
            }
        }

        // Receipt-level marks override configured ones, and a stored value that is not a String
        // makes the cast throw.
        val establishmentMark = receiptEntity.fisc_meta?.get("establishmentMark") as String? ?: provider.model.configService.config.establishment.establishmentMark
        val posMark = receiptEntity.fisc_meta?.get("posMark") as String? ?: provider.model.configService.config.establishment.posMark
        // With both marks present, the prebuilt receiptNumber is kept whole as the closed number.
        // Otherwise the sequence number is stored as text, so "17/POS1/1" is stored as "17".
        val manualReceiptNumber = if (posMark != null && establishmentMark != null) receiptNumber else newReceiptNumber.toString()

        val exchangeRate: BigDecimal?
        val totalInChosenCurrency: BigDecimal?
        val isBaseCurrency = paidWithCurrencyCode == provider.model.configService.config.currency.baseCurrencyCode

        // Three cases apply. A foreign currency with both originals known reuses them. A foreign
        // currency with no original total converts receipt.total at the configured rate, or stores
        // zero if conversion gives null. Anything else stores receipt.total with no rate.
        when {
            // Reuse the original rate and total when both are known
            originalExchangeRate != null && originalTotalCurrencyPayment != null && !isBaseCurrency -> {
                exchangeRate = originalExchangeRate
                totalInChosenCurrency = originalTotalCurrencyPayment
            }
            // Otherwise derive them from the configured currency
            originalTotalCurrencyPayment == null && !isBaseCurrency -> {
                exchangeRate = provider.model.configService.config.currency.getCurrencyConfigObject(paidWithCurrencyCode)?.exchangeRate
                totalInChosenCurrency = provider.model.currenciesManager.calculateAmountInForeignCurrency(receipt.total, paidWithCurrencyCode) ?: BigDecimal.ZERO
            }
            else -> {
                exchangeRate = null
                totalInChosenCurrency = receipt.total
            }
        }

        // Update receipt object
        val receiptType = if (receipt.receiptType == ReceiptEntity.Companion.ReceiptType.ORDER) {
            // ORDER becomes TRAINING or RECEIPT depending on the current mode. The chosen type is
            // shared by the receipt write and closeReceiptItems.
            if (provider.model.settingsProvider.trainingMode) {
                ReceiptEntity.Companion.ReceiptType.TRAINING
            } else {
                ReceiptEntity.Companion.ReceiptType.RECEIPT
            }
        } else {
            receipt.receiptType
        }

        // The receipt is written before the proforma, stock and item steps.
        ReceiptAdapter().withUpsertor(
            transaction,
            receiptId,
            CloseReceiptUpsertor(
                provider = provider,
                user = user,
                closedReceiptNumber = manualReceiptNumber,
                nextSequenceNumber = newReceiptNumber,
                closeDate = closeDate,
                paidWithCurrencyCode = paidWithCurrencyCode,
                exchangeRate = exchangeRate,
                totalInChosenCurrency = totalInChosenCurrency,
                receiptType = receiptType,
                fiscMeta = fiscMeta,
                receiptEntity = receiptEntity,
                error = error,
                receipt = receipt
            )
        )

        // If there is a proforma bill to be updated...
        if (receipt.proformaId != null) {
            // The proforma document is updated in the same transaction as the receipt.
            receipt.proformaId?.let { proformaId ->
                ReceiptAdapter().withUpsertor(transaction, proformaId, CloseReceiptMarkUpsertor)
            }
        }

        // Update stock values
        if (!provider.model.settingsProvider.trainingMode) {
            // This depends on the current training-mode setting, not on receiptType.
            provider.updateStockValues(receiptId)
        }

        // Close all order items, their journal entries and transactions
        provider.closeReceiptItems(
            transaction = transaction,
            receiptId = receiptId,
            closeDate = closeDate,
            receiptType = receiptType
        )

        // When the payments return call the completion block
        transaction.onComplete(CloseReceiptCompletion(
            completion = completion,
            error = error
        ))
    }
}
