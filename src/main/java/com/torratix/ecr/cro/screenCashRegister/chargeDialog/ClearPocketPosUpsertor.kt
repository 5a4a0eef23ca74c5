package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

/**
 * Resets the Pocket POS in-progress flag through the given upsertor and executes it.
 */
internal object ClearPocketPosUpsertor : (MongoDBUpsertor) -> Unit {
    /**
     * Sets the in-progress flag to false on the upsertor and then executes it; the flag change is
     * written only by execute.
     */
    override fun invoke(dbUpsertor: MongoDBUpsertor) {
        ReceiptAdapter().setPocketPosTransactionInProgress(dbUpsertor, false)
        dbUpsertor.execute()
    }
}
