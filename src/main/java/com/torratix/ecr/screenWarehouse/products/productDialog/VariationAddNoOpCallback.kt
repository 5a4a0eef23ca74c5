package com.torratix.ecr.screenWarehouse.products.productDialog

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.stock.StockEntity

/**
 * No-op callback for adding variation stock.
 * We don't need to handle the response.
 */
internal object VariationAddNoOpCallback : (StockEntity?, ECRError?) -> Unit {
    /**
     * Errors from the add are ignored; the dialog does not wait on this call.
     */
    override fun invoke(stockEntity: StockEntity?, error: ECRError?) {
        // No-op: we don't need to process the response
    }
}
