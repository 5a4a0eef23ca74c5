/*
 * Archives a batch of receipts in one transaction by running a separate upsert for each id that
 * sets the archived flag.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class BulkArchiveReceiptsTransaction(
    private val listEntityId: List<EntityId>,
    private val origLooper: Looper, private val completion: ((ECRError?) -> Unit)
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        listEntityId.forEach { receiptId ->
            ReceiptAdapter().withUpsertor(transaction, receiptId) { manager ->
                ReceiptAdapter().setArchived(manager, true)
                manager.execute()
            }
        }
        // Posting through a Handler moves the callback onto origLooper, so the caller receives
        // null on that looper's thread once the transaction completes.
        transaction.onComplete {
            Handler(origLooper)
                .post {
                    completion(null)
                }
        }
    }
}
