/*
 * Marks one receipt as archived inside a transaction and, once that transaction completes, reports
 * the outcome to the caller on the looper passed in.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class ArchiveReceiptTransaction(
    private val receipt: ReceiptEntity,
    private val origLooper: Looper,
    private val completion: ((ECRError?) -> Unit)
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        // A receipt without an id is not written, yet the completion below still fires with null.
        receipt._id?.let { receiptId ->
            ReceiptAdapter().withUpsertor(transaction, receiptId) { manager ->
                ReceiptAdapter().setArchived(manager, true)
                manager.execute()
            }
        }
        transaction.onComplete {
            Handler(origLooper)
                .post {
                    completion(null)
                }
        }
    }
}
