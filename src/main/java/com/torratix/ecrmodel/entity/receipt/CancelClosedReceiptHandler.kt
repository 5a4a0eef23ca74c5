/*
 * Builds the cancelling counterpart of a closed receipt once the new receipt exists. It copies
 * every original line with a negated quantity, applies several ledger transactions, and re-adds
 * each unreturned payment negated. Payment callbacks share a countdown, an error holder and a
 * condition on the provider's lock, and this handler blocks on that condition for up to ten
 * seconds before closing the new receipt. Failures reach completion either by a post to origLooper
 * or through ReceiptCancelTransaction. On success, the result is left to CancelClosedReceiptResult
 * after close.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter

import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref

internal class CancelClosedReceiptHandler(
    private val origLooper: Looper,
    private val provider: ReceiptProvider,
    private val origReceiptId: EntityId,
    private val originalReceipt: ReceiptEntity,
    private val completion: (error: Error?, receiptId: EntityId?) -> Unit
) : (ReceiptEntity?) -> Unit {
    override fun invoke(receipt: ReceiptEntity?) {
        val newReceiptId = receipt?._id

        // A null receipt or a receipt without an id ends here before anything is written;
        // completion is posted to origLooper so the caller gets it on that looper's thread, with a
        // null id.
        if (newReceiptId == null) {
            Handler(origLooper).post {
                Log.e("ReceiptProvider", "Id of the new receipt is null. Id of the cancelled receipt: '" + origReceiptId + "'")
                completion(Error(provider.model.applicationContext.getString(R.string.error_cancellation_failed)), newReceiptId)
            }
            return
        }

        //Add lines
        val linesToUpdate = provider.model.receiptLineProvider.find(origReceiptId)
        for (line in linesToUpdate) {
            val description = line.description ?: ""
            // Lines are reversed by negating the quantity, e.g. 3 becomes -3; a line without a
            // quantity counts as 1 and becomes -1, while a missing price becomes zero.
            val quantity = line.quantity?.negate() ?: BigDecimal.ONE.negate()
            val grossUnitPrice = line.grossUnitPrice ?: BigDecimal.ZERO
            val vats = provider.model.receiptLineProvider.getReceiptLineVats(line)
            val journalEntryAmountDiscount = line.journalEntryAmountDiscount?.grossAmount
            val journalEntryPercentDiscount = line.journalEntryPercentDiscount?.percentage

            val productId = line.journalEntryItem?.productId
            val ingredients = line.journalEntryItem?.ingredients
            val feeName = line.journalEntryItem?.feeName
            val feeAmount = line.journalEntryItem?.fee
            val feeId = line.journalEntryItem?.feeId
            provider.addCancellationItemSynchronously(
                    newReceiptId,
                    description,
                    quantity,
                    grossUnitPrice,
                    vats,
                    journalEntryAmountDiscount,
                    journalEntryPercentDiscount,
                    productId,
                    ingredients,
                    feeName,
                    feeAmount,
                    feeId)
        }

        provider.model.ledgerSyncService.withTransaction(SetSoftPosMetaTransactionAction(originalReceipt, newReceiptId))

        //Cancel original receipt
        provider.model.ledgerSyncService.withTransaction(SetTakeawayTransactionAction(originalReceipt, newReceiptId))

        val baseCurrencyCode = originalReceipt.baseCurrency ?: provider.model.configService.config.currency.baseCurrencyCode
        // This check runs after the lines and both transactions above, so on this path the new
        // receipt already holds them; only completion is posted and no failure transaction runs.
        if (baseCurrencyCode.isNullOrBlank()) {
            Handler(origLooper).post {
                Log.e("ReceiptProvider", "baseCurrencyCode.isNullOrBlank()")
                completion(Error(provider.model.applicationContext.getString(R.string.error_cancellation_failed)), newReceiptId)
            }
            return
        }

        //RECOMPUTE JE IN RECEIPT ID
        provider.recompute(newReceiptId)
        val payments = PaymentJournalEntryAdapter().findUnreturnedPaymentsOfReceipt(origReceiptId)
        // the payment callbacks signal this condition once all payments are processed
        val lock = provider.lock
        val paymentProcessedCondition = lock.newCondition()
        // Starts at the number of payments; with no payments it is 0 and the wait below is
        // skipped.
        val remainingPaymentFinishes = AtomicInteger(payments.size)
        // Shared holder through which errors set by the payment callbacks, the timeout or a
        // missing user reach the checks below and ReceiptCancelTransaction.
        val paymentError = Ref.ObjectRef<Error?>()
        for (payment in payments) {
            val currencyCode = payment.currencyUsedCode ?: baseCurrencyCode
            // Amounts are reversed, e.g. a rate of 25.00 is re-added as -25.00; the foreign amount
            // falls back to this already negated value when paidInChosenCurrency is null.
            val paymentAmount = payment.rate?.negate()
            val paymentMethods = provider.model.configService.config.paymentMethods
            val paymentMethod = paymentMethods.getPaymentMethod(payment.paymentMethodId ?: "")
            // A missing method or amount aborts the whole cancellation and hands the new receipt,
            // with the payments already added, to the failure transaction.
            if (paymentMethod == null || paymentAmount == null) {
                Log.e("ReceiptProvider", "payment add error, paymentMethod: [$paymentMethod], amount: [$paymentAmount]")
                paymentError.element = Error(provider.model.applicationContext.getString(R.string.error_cancellation_failed))
                provider.model.ledgerSyncService.withTransaction(ReceiptCancelTransaction(newReceiptId, origLooper, completion, paymentError))
                return
            }
            val foreignAmount = payment.paidInChosenCurrency?.negate() ?: paymentAmount
            provider.addPaymentSynchronously(newReceiptId, paymentAmount, paymentMethod, currencyCode, foreignAmount, completion =
                PaymentCompletionCallback(provider, //provider
                        paymentError, //paymentError
                        remainingPaymentFinishes, //remainingPaymentFinishes
                        paymentProcessedCondition //paymentProcessedCondition
                ))
        }

        // Reconciliation payments are reversed in their own transactions and are not counted, so
        // the wait below does not cover them.
        val foreignCurrencyReconciliationPayments = PaymentJournalEntryAdapter().findForeignCurrencyReconciliationPayments(origReceiptId)
        for (payment in foreignCurrencyReconciliationPayments) {
            provider.model.ledgerSyncService.withTransaction(PaymentReversal(newReceiptId, payment))
        }

        // The count is read while holding the lock; await releases the lock while waiting and
        // returns false if ten seconds pass without a signal, which becomes an error.
        lock.withLock {
            if (remainingPaymentFinishes.get() > 0) {
                if (!paymentProcessedCondition.await(10, TimeUnit.SECONDS)) {
                    Log.e("ReceiptProvider", "Awaiting payment processed condition timed out.")
                    paymentError.element = Error(provider.model.applicationContext.getString(R.string.error_cancellation_failed))
                }
            }
        }
        // Any error stops here, before the receipt type is copied, the cancels link is written or
        // the receipt is closed.
        if (paymentError.element != null) {
            provider.model.ledgerSyncService.withTransaction(ReceiptCancelTransaction(newReceiptId, origLooper, completion, paymentError))
            return
        }

        provider.model.ledgerSyncService.withTransaction(ReceiptTypeCopier(originalReceipt, newReceiptId))

        // Close uses the original receipt's currency values, with the used currency falling back
        // to the base code and the foreign amount negated, e.g. 40 becomes -40.
        val paidInBaseCurrency = originalReceipt.currencyUsedCode ?: baseCurrencyCode
        val exchangeRate = originalReceipt.exchangeRate
        val paidInForeignCurrency = originalReceipt.paidInForeignCurrency?.negate()

        provider.model.ledgerSyncService.withTransaction(CancelsReceiptTransaction(newReceiptId, origReceiptId))

        val user = provider.model.userService.currentUser
        // With no current user the receipt is not closed and is handed to the failure transaction.
        if (user != null) {
            // After close, the outcome reaches completion through CancelClosedReceiptResult, which
            // also receives both ids and the looper.
            provider.close(newReceiptId, user, paidInBaseCurrency, exchangeRate, paidInForeignCurrency, CancelClosedReceiptResult(provider, origLooper, newReceiptId, completion, origReceiptId, originalReceipt))
        } else {
            paymentError.element = Error(provider.model.applicationContext.getString(R.string.error_cancellation_failed))
            provider.model.ledgerSyncService.withTransaction(ReceiptCancelTransaction(newReceiptId, origLooper, completion, paymentError))
        }
    }

}
