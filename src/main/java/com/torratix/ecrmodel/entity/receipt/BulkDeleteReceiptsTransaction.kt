/*
 * Deletes archived receipts inside a storage transaction, then registers
 * BulkDeleteReceiptsComplete so the result reaches the caller's callback on its original looper.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Looper
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class BulkDeleteReceiptsTransaction internal constructor(
    val origLooper: Looper,
    val completion: ((Boolean) -> Unit)?

) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().bulkDeleteArchivedReceipt()
        transaction.onComplete(BulkDeleteReceiptsComplete(origLooper, completion))
    }
}
