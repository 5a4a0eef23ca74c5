package com.torratix.ecrmodel.entity.receipt

import android.util.Log
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.user.StockError

/**
 * Stock-update callback that logs a non-null error under the ReceiptProvider tag and otherwise
 * does nothing. The entity is ignored.
 */
internal object UpdateStockLogger : (StockEntity?, StockError?) -> Unit {
    override fun invoke(entity: StockEntity?, error: StockError?) {
        if (error != null) Log.e("ReceiptProvider", "updateStock failed! $error")
    }
}
