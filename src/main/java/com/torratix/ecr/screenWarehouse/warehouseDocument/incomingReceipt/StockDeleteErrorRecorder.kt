/*
 * Copies the error from a stock delete callback into the shared error holder, ignoring the
 * returned entity.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.user.StockError
import kotlin.jvm.internal.Ref

private class StockDeleteErrorRecorder(
    private val resultError: Ref.ObjectRef<ECRError?>
) : (StockEntity?, StockError?) -> Unit {

    override fun invoke(entity: StockEntity?, error: StockError?) {
        // A null error leaves the holder untouched, so one failed delete stays recorded past later
        // successes.
        error?.let { resultError.element = error }
    }
}
