/*
 * Writes a receipt's payment date through the upsertor, then registers a completion on the
 * enclosing transaction.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.util.Date

internal class SetDateOfPaymentUpsertorCallback(
    private val dateOfPayment: Date?,
    private val transition: MongoDBTransaction,
    private val completion: ((ECRError?) -> Unit)?
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        // A null date skips both the write and execute, yet the completion is still registered and
        // reports no error.
        dateOfPayment?.let {
            ReceiptAdapter().setDateOfPayment(upsertor, it)
            upsertor.execute()
        }
        transition.onComplete(SetDateOfPaymentCompletionCallback(completion))
    }
}
