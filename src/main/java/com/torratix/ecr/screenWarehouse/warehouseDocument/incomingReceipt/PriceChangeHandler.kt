/*
 * Adapts a price-change callback to the error-only completion, discarding the returned entity and
 * forwarding just the error, null or not.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.pricechange.PriceChangeEntity

private class PriceChangeHandler(
    private val completion: (ECRError?) -> Unit
) : (PriceChangeEntity?, ECRError?) -> Unit {
    override fun invoke(entity: PriceChangeEntity?, error: ECRError?) {
        completion(error)
    }
}
