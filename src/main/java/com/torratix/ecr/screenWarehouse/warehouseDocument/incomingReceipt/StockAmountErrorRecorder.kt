/*
 * Copies a stock callback's error into the shared error holder and ignores the returned stock
 * entity.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.user.StockError
import kotlin.jvm.internal.Ref

private class StockAmountErrorRecorder(
    private val resultError: Ref.ObjectRef<ECRError?>
) : (StockEntity?, StockError?) -> Unit {

    override fun invoke(entity: StockEntity?, error: StockError?) {
        // Only a non-null error is written, so a later successful call cannot clear an earlier
        // failure.
        error?.let { resultError.element = error }
    }
}
