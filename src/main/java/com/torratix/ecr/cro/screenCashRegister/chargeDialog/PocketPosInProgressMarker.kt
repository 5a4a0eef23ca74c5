/*
 * Upsert callback that marks a receipt's PocketPOS transaction as in progress and executes the
 * upsert. It then reports success through the shared BooleanRef and stores currentId on the
 * fragment.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import kotlin.jvm.internal.Ref

internal class PocketPosInProgressMarker(
    private val ok: Ref.BooleanRef,
    private val cro: ChargeDialogFragmentCro,
    private val currentId: EntityId,
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setPocketPosTransactionInProgress(upsertor, true)
        upsertor.execute()
        // Set only after execute returns, so an exception there leaves ok unchanged.
        ok.element = true
        cro.inProgressReceiptId = currentId
    }
}
