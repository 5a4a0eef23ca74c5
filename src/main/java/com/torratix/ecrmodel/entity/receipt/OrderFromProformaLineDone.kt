/*
 * Counts finished receipt-line writes through a shared IntRef and, once the last one reports back,
 * registers the proforma-to-order completion on the transaction.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import kotlin.jvm.internal.Ref

internal class OrderFromProformaLineDone(private val receiptLinesCount: Ref.IntRef,
                                private val transaction: MongoDBTransaction,
                                private val completion: (EntityId) -> Unit,
                                private val id: EntityId): (Boolean) -> Unit
{
    override fun invoke(success: Boolean) {
        receiptLinesCount.element--
        if (receiptLinesCount.element == 0) {
            transaction.onComplete(ReceiptProviderCreateOrderFromProformaCompletion(completion, id))
        }
    }
}
