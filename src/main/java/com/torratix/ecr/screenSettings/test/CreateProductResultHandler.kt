/*
 * Callback for a stock entity creation result that ignores both the nullable entity and the
 * nullable error.
 */
package com.torratix.ecr.screenSettings.test

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.stock.StockEntity

object CreateProductResultHandler : (StockEntity?, ECRError?) -> Unit {
    override fun invoke(entity: StockEntity?, e: ECRError?) {
        // no op
    }
}
