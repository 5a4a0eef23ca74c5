/*
 * Opens a receipt upsertor for id inside a transaction and hands off to
 * SetDateOfPaymentUpsertorCallback.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.util.Date

internal class SetDateOfPaymentTransactionCallback(
    private val id: EntityId,
    private val dateOfPayment: Date?,
    private val completion: ((ECRError?) -> Unit)?
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        // The transaction is passed along so the upsertor callback can register the completion on
        // it.
        ReceiptAdapter().withUpsertor(
            transaction, id,
            SetDateOfPaymentUpsertorCallback(dateOfPayment, transaction, completion)
        )
    }
}
