package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId

/**
 * Runs after the ledger transaction finishes.
 */
internal class PaymentCompleteCallback(
    private val provider: ReceiptProvider,
    private val receiptId: EntityId,
    private val completion: (EntityId, Error?) -> Unit,
    private val paymentJournalEntryId: EntityId
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        // Totals are recomputed before the caller is told the payment id.
        provider.recompute(receiptId)
        // The caller gets an error when the ledger transaction did not succeed.
        completion(paymentJournalEntryId, if (success) null else Error("Ledger transaction failed"))
    }
}
