/*
 * Fills in a cancellation receipt that was just created for a closed receipt, and then either
 * closes it or discards it. When invoked with the new receipt, it copies every line of the
 * original with the quantity negated, runs several ledger transactions that carry metadata across,
 * and recomputes the totals. It then replays the original's unreturned payments as negative
 * payments. Payments are added asynchronously, so this thread counts their callbacks down and
 * waits on a condition of provider.lock for up to ten seconds. Each failure path ends with
 * completion receiving an error on origLooper, and the success path hands over to
 * closeCancellationReceiptCro.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Finishes receipt cancellation - populates the cancellation receipt and triggers other background
 * processing.
 */
internal class CancelClosedReceiptEntityHandler(
    private val origLooper: Looper,
    private val provider: ReceiptProvider,
    private val origReceiptId: EntityId,
    private val originalReceipt: ReceiptEntity,
    private val completion: (Error?, EntityId?) -> Unit) : (ReceiptEntity?) -> Unit {

            override fun invoke(newReceipt: ReceiptEntity?) {
                val newReceiptId = newReceipt?._id
                if (newReceiptId == null) {
                    // Completion is posted to origLooper so that the caller receives it on its own
                    // thread, not on the thread running this handler.
                    Handler(origLooper).post {
                        Log.e(
                            "ReceiptProvider",
                            "Id of the new receipt is null. Id of the cancelled receipt: '$origReceiptId'"
                        )
                        completion(
                            Error(
                                provider.model.applicationContext.getString(R.string.error_cancellation_failed)
                            ), newReceiptId)
                    }
                    // There is no receipt to fill, so nothing further is attempted.
                    return
                }
                for (receiptLine in provider.model.receiptLineProvider.find(
                    origReceiptId
                )) {
                    // Each line is reversed by negating its quantity while the unit price stays
                    // positive, so a line of 3 becomes -3. A missing quantity becomes -1 and a
                    // missing price becomes zero.
                    provider.addCancellationItemSynchronously(
                        newReceiptId,
                        receiptLine.description ?: "",
                        receiptLine.quantity?.negate() ?: BigDecimal.ONE.negate(),
                        receiptLine.grossUnitPrice ?: BigDecimal.ZERO,
                        provider.model.receiptLineProvider.getReceiptLineVats(receiptLine),
                        receiptLine.journalEntryAmountDiscount?.grossAmount,
                        receiptLine.journalEntryPercentDiscount?.percentage,
                        receiptLine.journalEntryItem?.productId,
                        receiptLine.journalEntryItem?.ingredients,
                        receiptLine.journalEntryItem?.feeName,
                        receiptLine.journalEntryItem?.fee,
                        receiptLine.journalEntryItem?.feeId,
                        receiptLine.journalEntryItem?.feeVatCategory,
                        receiptLine.journalEntryItem?.productClassification,
                        receiptLine.journalEntryItem?.productCode)
                }

                // Both copies run as separate ledger transactions before the totals are
                // recomputed.
                provider.model.ledgerSyncService.withTransaction(ReceiptSoftposMetaCopier(originalReceipt, newReceiptId))
                provider.model.ledgerSyncService.withTransaction(TakeawayTransaction(originalReceipt, newReceiptId))

                // The original receipt's own base currency takes precedence, and the configured
                // base currency is only the fallback.
                val baseCurrencyCode: String? =
                    originalReceipt.baseCurrency ?: provider.model.configService.config.currency.baseCurrencyCode
                if (baseCurrencyCode.isNullOrBlank()) {
                    Handler(origLooper).post {
                        Log.e("ReceiptProvider", "baseCurrencyCode.isNullOrBlank()")
                        // Unlike the later failures, this path reports the error directly instead
                        // of going through DiscardReceiptTransactionAction.
                        completion(
                            Error(
                                provider.model.applicationContext.getString(R.string.error_cancellation_failed)
                            ), newReceiptId)
                    }
                    return
                }
                // Recompute the cancellation receipt from the original receipt.
                provider.recompute(newReceiptId, originalReceipt)
                // Duplicate payments.
                val payments: List<PaymentJournalEntryEntity> =
                    PaymentJournalEntryAdapter().findUnreturnedPaymentsOfReceipt(origReceiptId)

                // The counter starts at the number of payments, and each payment callback lowers
                // it by one. The last callback signals this condition.
                val lock = provider.lock.newCondition()
                val counter = AtomicInteger(payments.size)
                var paymentError: Error? = null
                for (payment in payments) {
                    // Payments without their own currency are recorded in the base currency.
                    val currencyCode = payment.currencyUsedCode ?: baseCurrencyCode
                    // The negated rate is the refund amount, so a payment of 25.00 is replayed as
                    // -25.00.
                    var amount = payment.rate?.negate()
                    val paymentMethod: PaymentMethod? = provider.model.configService.config.paymentMethods.getPaymentMethod(
                        payment.paymentMethodId ?: "")
                    // A payment that cannot be replayed aborts the cancellation, and the new
                    // receipt is discarded with an error.
                    if (paymentMethod == null || amount == null) {
                        Log.e(
                            "ReceiptProvider",
                            "payment add error, paymentMethod: [" + paymentMethod + "], amount: [" + amount + "]"
                        )
                        val methodError = Error(
                            provider.model.applicationContext.getString(R.string.error_cancellation_failed)
                        )
                        provider.model.ledgerSyncService.withTransaction(
                            DiscardReceiptTransactionAction(
                                newReceiptId, origLooper, completion, Ref.ObjectRef<Error?>().apply { element = methodError }
                            )
                        )
                        return
                    }
                    // When no chosen-currency amount was stored, the negated rate is used for the
                    // chosen-currency total as well.
                    val totalInChosenCurrency = payment.paidInChosenCurrency?.negate() ?: amount
                    if (provider.checkClosedBefore2023InHrk(originalReceipt)) {
                        // BigDecimal.divide with only a rounding mode keeps the scale of amount,
                        // so a two-decimal amount yields a two-decimal quotient.
                        amount = amount.divide(provider.EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN)
                        amount.setScale(5, RoundingMode.HALF_UP)
                    }
                    provider.addPaymentSynchronously(
                        newReceiptId, amount!!, paymentMethod, currencyCode, totalInChosenCurrency
                    ) { _, error ->
                        if (error != null) {
                            // If several payments fail, the error recorded last is the one
                            // reported.
                            paymentError = error
                        }
                        // Wake up the waiting thread once every payment has been processed.
                        if (counter.decrementAndGet() == 0) {
                            // Condition.signalAll requires that the thread hold the owning lock,
                            // which is provider.lock here.
                            provider.lock.lock()
                            lock.signalAll()
                            provider.lock.unlock()
                        }
                    }
                }
                // Duplicate reconciliation.
                val recon: List<PaymentJournalEntryEntity> =
                    PaymentJournalEntryAdapter().findForeignCurrencyReconciliationPayments(origReceiptId)
                // Reconciliation entries are copied as ledger transactions and are not counted by
                // the payment wait.
                for (paym in recon) {
                    provider.model.ledgerSyncService.withTransaction(
                        PaymentJournalTransactionAction(
                            newReceiptId,
                            paym
                        )
                    )
                }
                // The counter is checked while the lock is held, so the final callback cannot
                // signal between this check and the await, because it first needs the same lock.
                // Await releases the lock while it waits.
                provider.lock.lock()
                if (counter.get() > 0) {
                    // A timeout is treated like a failed payment, so the receipt is discarded
                    // below.
                    if (!lock.await(10, TimeUnit.SECONDS)) {
                        Log.e("ReceiptProvider", "Awaiting payment processed condition timed out.")
                        paymentError = Error(
                            provider.model.applicationContext.getString(R.string.error_cancellation_failed)
                        )
                    }
                }
                provider.lock.unlock()
                // Any payment error discards the new receipt, and the cancellation does not close.
                paymentError?.let {
                    provider.model.ledgerSyncService.withTransaction(
                        DiscardReceiptTransactionAction(
                            newReceiptId, origLooper, completion, Ref.ObjectRef<Error?>().apply { element = it }
                        )
                    )
                    return
                }

                // Copy the receipt type of the original receipt before closing it.
                provider.model.ledgerSyncService.withTransaction(CancelClosedReceiptTypeTransaction(originalReceipt, newReceiptId))

                // The closing parameters come from the original receipt. The foreign-currency
                // total is negated in the same way as the payments.
                val paidWithCurrencyCode = originalReceipt.currencyUsedCode ?: baseCurrencyCode
                val exchangeRate = originalReceipt.exchangeRate
                val totalInChosenCurrency = originalReceipt.paidInForeignCurrency?.negate()
                // Linking documents
                provider.model.ledgerSyncService.withTransaction(
                    CancelledReceiptTransaction(
                        newReceiptId, origReceiptId,
                        originalReceipt
                    )
                )
                // The original payment response is copied onto the new receipt with its
                // transaction type changed to 2. This only happens when both the original data and
                // the new receipt are found.
                originalReceipt.paymentResponseData?.let { origPaymentResponseData ->
                    provider.model.receiptProvider.get(newReceiptId)?.let { receipt ->
                        provider.setPaymentResponseData(
                            receipt, origPaymentResponseData.copy(transactionType = 2), NoOpIdCallback
                        )
                    }
                }
                // With no current user the receipt is not closed; it is discarded and completion
                // gets the error.
                provider.model.userService.currentUser?.let { user ->
                    provider.closeCancellationReceiptCro(
                        newReceiptId, user,
                        paidWithCurrencyCode,
                        exchangeRate, totalInChosenCurrency, originalReceipt,
                        CancelReceiptErrorHandler(
                            provider, origLooper, newReceiptId, completion, origReceiptId
                        )
                    )
                } ?: provider.model.ledgerSyncService.withTransaction(
                    DiscardReceiptTransactionAction(
                        newReceiptId, origLooper, completion, Ref.ObjectRef<Error?>().apply {
                            element = Error(provider.model.applicationContext.getString(R.string.error_cancellation_failed))
                        }
                    )
                )
            }
            }
