/*
 * Callback for editing a stock amount: any StockError goes into the error reference passed in, and
 * the returned entity is ignored.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.user.StockError
import kotlin.jvm.internal.Ref

internal class EditStockAmountResultHandler(
    private val resultError: Ref.ObjectRef<ECRError>,
) : (StockEntity, StockError?) -> Unit {

    override fun invoke(entity: StockEntity, error: StockError?) {
        // A null error keeps whatever was stored before.
        if (error != null) {
            resultError.element = error
        }
    }
}
