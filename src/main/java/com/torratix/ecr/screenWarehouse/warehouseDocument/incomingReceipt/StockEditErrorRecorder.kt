/*
 * Copies the error from a stock edit callback into the shared error holder, ignoring the returned
 * entity.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.user.StockError
import kotlin.jvm.internal.Ref

private class StockEditErrorRecorder(
    private val resultError: Ref.ObjectRef<ECRError?>
) : (StockEntity?, StockError?) -> Unit {

    override fun invoke(entity: StockEntity?, error: StockError?) {
        // Writes only non-null errors, so an earlier failure survives any successful edit reported
        // afterwards.
        error?.let { resultError.element = error }
    }
}
