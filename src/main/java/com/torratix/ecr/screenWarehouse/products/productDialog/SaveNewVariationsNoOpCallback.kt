package com.torratix.ecr.screenWarehouse.products.productDialog

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.stock.StockEntity

/**
 * No-op callback for saving new variations stock.
 * We don't need to handle the response.
 */
internal object SaveNewVariationsNoOpCallback : (StockEntity?, ECRError?) -> Unit {
    /**
     * Both the result and the error are dropped, so a failed save is not reported.
     */
    override fun invoke(stockEntity: StockEntity?, error: ECRError?) {
        // No-op: we don't need to process the callback
    }
}
