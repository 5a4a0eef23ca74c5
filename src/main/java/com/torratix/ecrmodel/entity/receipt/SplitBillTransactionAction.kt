/*
 * Starts a bill split inside a storage transaction: it creates a new receipt with the given
 * percent discount and schedules a commit callback that copies the selected lines onto it and
 * reports back on the original looper.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal
import java.util.Date

internal class SplitBillTransactionAction(
    private val provider: ReceiptProvider,
    private val percentDiscount: BigDecimal?,
    private val selectedGoods: List<ReceiptLineEntity>,
    private val origLooper: Looper,
    private val completion: (EntityId?, Error?) -> Unit
): (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        // The current time's Date string is passed as the second argument.
        val newReceipt = provider.createReceipt(transaction, Date().toString(), percentDiscount = percentDiscount)

        // If the new receipt has no id, no callback is registered, so the completion is never
        // called.
        newReceipt._id?.let {
            transaction.onComplete(
                SplitBillItemsCommitCallback(
                    selectedGoods,
                    origLooper,
                    provider,
                    it,
                    completion,
                    newReceipt
                )
            )
        }
    }
}
