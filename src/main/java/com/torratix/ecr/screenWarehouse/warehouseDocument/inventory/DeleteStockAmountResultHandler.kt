/*
 * Callback for deleting a stock amount: any StockError is written to the error reference passed
 * in, and the returned entity is ignored.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.user.StockError
import kotlin.jvm.internal.Ref

internal class DeleteStockAmountResultHandler(
    private val resultError: Ref.ObjectRef<ECRError>,
) : (StockEntity, StockError?) -> Unit {

    override fun invoke(entity: StockEntity, error: StockError?) {
        // A null error leaves any earlier stored error in place.
        if (error != null) {
            resultError.element = error
        }
    }
}
