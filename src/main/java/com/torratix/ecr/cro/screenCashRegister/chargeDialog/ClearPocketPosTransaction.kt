package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction

/**
 * Clears the Pocket POS transaction in progress flag for a receipt within the given transaction.
 */
internal class ClearPocketPosTransaction(private val receiptId: EntityId) : (MongoDBTransaction) -> Unit {
    /**
     * Applies the flag reset to this receipt through an upsertor scoped to the given transaction,
     * so it commits or rolls back with it.
     */
    override fun invoke(dbTransaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(dbTransaction, receiptId, ClearPocketPosUpsertor)
    }
}
