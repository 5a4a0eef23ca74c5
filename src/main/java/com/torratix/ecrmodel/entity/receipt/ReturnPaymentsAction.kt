/*
 * Links a return payment journal entry and the payment it returns in both directions within one
 * transaction. The entry with id gets returns set to origPaymentId, and the original gets
 * returnedBy set to id. Several such actions share paymentsCounter and the error holder, so the
 * counter must start at the number of actions for the receipt recompute to run.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

internal class ReturnPaymentsAction(private val id: EntityId,
                                    private val origPaymentId: EntityId,
                                    private val paymentsCounter: AtomicInteger,
                                    private val error: Ref.ObjectRef<Error?>,
                                    private val provider: ReceiptProvider,
                                    private val receiptId: EntityId) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        PaymentJournalEntryAdapter().withUpsertor(transaction, id) { upsertor ->
            PaymentJournalEntryAdapter().setReturns(upsertor, origPaymentId)
            upsertor.execute()
        }
        PaymentJournalEntryAdapter().withUpsertor(transaction, origPaymentId) { upsertor ->
            PaymentJournalEntryAdapter().setReturnedBy(upsertor, id)
            upsertor.execute()
        }
        transaction.onComplete {
            // The decrement is atomic. Starting from 2, the first completion leaves 1 and the
            // second leaves 0; only the completion that reaches 0 can trigger a recompute.
            val remaining = paymentsCounter.decrementAndGet()
            // Recompute the receipt once the last returned payment has completed without error
            if (error.element == null && remaining == 0) {
                provider.recompute(receiptId)
            }
        }
    }
}
