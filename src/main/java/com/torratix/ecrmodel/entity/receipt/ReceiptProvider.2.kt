package com.torratix.ecrmodel.entity.receipt

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.torratix.ecrmodel.user.User
import org.bson.Document
import java.math.BigDecimal
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

class ReceiptProvider: Provider()  {

    /*
        Transactions
     */
    private val receiptProviderHandlerThread = HandlerThread("RECEIPT_PROVIDER_HANDLER_THREAD")
    
    private lateinit var receiptNumberBuilder: ReceiptNumberBuilder
        
    /**
     * Closes cancellation receipt for cro
     */
    internal fun closeCancellationReceiptCro(
        receiptId: EntityId,
        user: User,
        paidWithCurrencyCode: String,
        originalExchangeRate: BigDecimal,
        originalTotalCurrencyPayment: BigDecimal,
        originalReceipt: ReceiptEntity,
        completion: (Error?) -> Unit
    ) {
        val receipt = ReceiptAdapter().findOne(receiptId.toByteArray())
        getModel().configService.config.company.printVatId
        if (receipt != null) {
            // One timestamp is used for both the fiscalization request and the closing
            // transaction, so both records carry the same time.
            val receiptTimestamp = Date()
            /*
                1.) Fiscalize
             */
            getModel().fiscalizationService.fiscalize(receipt, receiptNumberBuilder.build(receipt), receiptTimestamp) { document, error ->
                Log.e("ReceiptProvider", "fiscalization error: $error")
                // Only a hard error aborts the close. A FiscalizationWarning counts as success and
                // is passed into the closing transaction as `error`, along with the returned
                // document.
                if (error != null && error !is FiscalizationWarning) {
                    // Return all payments
                    Log.d("ReceiptProvider", "Returning all payments!")
                    // On a hard failure, every payment not yet returned is reversed. The
                    // fiscalization error, not any payment error, is what the completion wrapper
                    // is built with.
                    val receiptPayments = PaymentJournalEntryAdapter().findUnreturnedPaymentsOfReceipt(receiptId)
                    this.returnPayments(receiptId, receiptPayments, paidWithCurrencyCode, closeCancellationPaymentsReturned(completion, error))
                } else {
                    /*
                        2.) On successful fiscalization (or only a warning), finish closing in a transaction
                     */
                    getModel().ledgerSyncService.withTransaction(
                        closeCancellationTransactionAction(this,
                            receipt,
                            receipt,
                            paidWithCurrencyCode,
                            originalExchangeRate,
                            originalTotalCurrencyPayment,
                            originalReceipt,
                            receiptId,
                            receiptTimestamp,
                            user,
                            document,
                            error,
                            completion)
                    )
                }
            }
        }
        // This runs whether or not the receipt was found.
        ReceiptAdapter.CacheManager.clearCache()
    }

    fun bulkArchiveJournals(journalsId: List<EntityId>, completion: (ECRError?) -> Unit) {
        // Completions are delivered on the caller's looper. Threads without a looper fall back to
        // the main looper.
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        // Ids are processed in batches of 30, each in its own transaction, so 65 ids give three
        // transactions (30, 30, 5). An empty list starts no transaction.
        journalsId.chunked(30).forEach {
            Handler(receiptProviderHandlerThread.looper).post {
                getModel().ledgerSyncService.withTransaction(bulkArchiveJournalsTransaction(it, completionScheduler, completion))
            }
        }
    }

    fun bulkArchiveReceipts(receiptsId: List<EntityId>, completion: (ECRError?) -> Unit) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        // Same batching as journals: each group of up to 30 receipts is archived in a separate
        // transaction.
        receiptsId.chunked(30).forEach {
            Handler(receiptProviderHandlerThread.looper).post {
                getModel().ledgerSyncService.withTransaction(bulkArchiveReceiptsTransaction(it, completionScheduler, completion))
            }
        }
    }

    fun archiveReceipt(receipt: ReceiptEntity, completion: (ECRError?) -> Unit) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(receiptProviderHandlerThread.looper).post {
            getModel().ledgerSyncService.withTransaction(
                archiveReceiptTransaction(receipt, completionScheduler, completion)
            )
        }
    }

    fun closeReceiptItems(
        transaction: MongoDBTransaction,
        receiptId: EntityId,
        closeDate: Date,
        receiptType: ReceiptEntity.Companion.ReceiptType?) {
        val receipt = get(receiptId)
        // A cancellation link takes precedence over a returned-goods link when choosing the
        // original receipt. Otherwise there is no original.
        val originalreceipt = if (receipt?.cancelsReceiptId != null) {
            receipt.cancelsReceiptId?.let { get(it) }
        } else if (receipt?.returnsGoodsFromId != null) {
            receipt.returnsGoodsFromId?.let { get(it) }
        } else null
        // Only active journal entries of the receipt are closed. Entries without an id are
        // skipped.
        val journals = JournalEntryAdapter().findActiveByReceiptId(receiptId)
        journals.forEach { journal ->
            journal._id?.let {
                JournalEntryAdapter().withUpsertor(
                    transaction,
                    it,
                    closeReceiptItemsUpsertAction(closeDate, receiptType, originalreceipt, receipt)
                )
            }
        }
    }

    fun bulkDeleteReceiptsFromDevice(completion: ((Boolean) -> Unit)? = null) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        // Runs on syncService, unlike the archive and close paths, which use ledgerSyncService.
        getModel().syncService.withTransaction(bulkDeleteReceiptsFromDeviceTransaction(completionScheduler, completion))
    }

    fun deleteReceiptFromDevice(entity: ReceiptEntity, completion: ((Boolean) -> Unit)? = null) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        getModel().syncService.withTransaction(deleteReceiptFromDeviceTransaction(entity, completionScheduler, completion))
    }

    fun bulkDeleteJournalsFromDevice(completion: ((Boolean) -> Unit)? = null) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        getModel().syncService.withTransaction(bulkDeleteJournalsFromDeviceTransaction(completionScheduler, completion))
    }

    fun deleteJournalFromDevice(journal: JournalEntryEntity, completion: ((Boolean) -> Unit)? = null) {
        val completionScheduler = Looper.myLooper() ?: Looper.getMainLooper()
        getModel().syncService.withTransaction(deleteJournalFromDeviceTransaction(journal, completionScheduler, completion))
    }

    /*
        Meta
     */

    fun setReceiptMeta(upsertor: MongoDBUpsertor) {
        // Meta is a snapshot of the current config and user at call time. User-derived fields are
        // null when nobody is logged in.
        val meta = Document()
        val currentUser = getModel().userService.currentUser
        val config = getModel().configService.config
        val company = config.company
        val establishment = config.establishment
        meta.append("companyVATId", company.vatId)
                .append("companyId", company.companyId)
                .append("companyCity", company.city)
                .append("companyAddress", company.addressLine1)
                .append("companyZip", company.zip)
                .append("companyName", company.name)
                .append("establishmentCity", establishment.city)
                .append("establishmentAddress", establishment.addressLine1)
                .append("establishmentZip", establishment.zip)
                .append("establishmentMark", establishment.establishmentMark)
                .append("establishmentName", establishment.name)
                .append("posMark", establishment.posMark)
                .append("username", currentUser?.name)
                .append("vat_payer", company.isVatPayer)
                .append("euResident", company.euResident)
                .append("cashierTin", currentUser?.croatiaLocalization?.oib)
        ReceiptAdapter().setMeta(upsertor, meta)
    }

    /*
        Returns
     */

    /**
     * Returns all payments one by one and then calls completion.
     */
    private fun returnPayments(receiptId: EntityId, payments: List<PaymentJournalEntryEntity>, paidWithCurrencyCode: String, completion: ((Error?) -> Unit)?) {
        // Payments are returned one at a time, synchronously. The loop stops before the next
        // payment once an error is recorded.
        val returnedPayments = AtomicInteger(0)
        var paymentReturnError: Error? = null
        for (payment in payments) {
            if (paymentReturnError != null) {
                // Break out of return payment loop upon first error
                break
            }
            returnedPayments.set(returnedPayments.incrementAndGet())
            // A payment lacking an id, a chosen-currency amount, or a resolvable payment method is
            // skipped without setting an error.
            val paymentId = payment._id ?: continue
            val paidInChosenCurrency = payment.paidInChosenCurrency?.negate() ?: continue
            val paymentMethodId = payment.paymentMethodId ?: ""
            val paymentMethod = getModel().configService.config.paymentMethods.getPaymentMethod(paymentMethodId)
                    ?: continue
            // Both the total and the chosen-currency amount are negated, so the new payment
            // offsets the original.
            val returnPaymentResponse = addPaymentSynchronouslyWithResponse(receiptId, payment.total.negate(), paymentMethod, paidWithCurrencyCode, paidInChosenCurrency)
            val returnPaymentId = returnPaymentResponse.result as EntityId?
            paymentReturnError = returnPaymentResponse.error
            // A missing returned payment id is treated as a failure even when no error was
            // reported.
            if (paymentReturnError != null || returnPaymentId == null) {
                if (paymentReturnError == null) {
                    paymentReturnError = Error("$returnPaymentId")
                }
                Log.e("ReceiptProvider", "Couldn't add new payment: $paymentReturnError")
            }
            // The link between the return and the original payment is still written when an id
            // exists, even if an error was recorded for it.
            if (returnPaymentId != null) {
                getModel().ledgerSyncService.withTransaction(
                    returnPaymentsTransaction(
                        returnPaymentId, paymentId, returnedPayments, paymentReturnError, this, receiptId))
            }
        }
        // Completion is invoked exactly once, with the error that stopped the loop or null. An
        // empty payment list gives null.
        completion?.invoke(paymentReturnError)
    }

    /*
        Receipt deletion
     */

    fun discard(receiptId: EntityId) {
        getModel().ledgerSyncService.withTransaction(discardTransaction(receiptId))
    }

    /*
        New Receipt
     */

    fun getNewReceipt(description: String? = null,
                      documentType: ReceiptEntity.Companion.ReceiptType? = null,
                      completion: (ReceiptEntity) -> Unit) {
        getModel().ledgerSyncService.withTransaction {
            // The receipt is created inside the transaction. The caller receives it only from the
            // transaction's onComplete hook.
            val receipt = createReceipt(it, description, null, null, documentType)
            it.onComplete(getNewReceiptCompletion(completion, receipt))
        }
    }

    companion object {

        /**
         * This only stores a flag in private preferences and does not touch any counter itself.
         */
        fun resetReceiptCounter(context: Context) {
            val sharedPreferences = context.getSharedPreferences("reset_receipt_counter", Context.MODE_PRIVATE)
            sharedPreferences.edit().putBoolean("reset_receipt_counter", true).apply()
        }
    }
}
