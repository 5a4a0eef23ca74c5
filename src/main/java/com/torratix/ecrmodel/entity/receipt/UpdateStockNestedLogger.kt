package com.torratix.ecrmodel.entity.receipt

import android.util.Log
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.user.StockError

/**
 * Logs a non-null stock-update error under the ReceiptProvider tag and does nothing else. The
 * returned entity is never read.
 */
internal object UpdateStockNestedLogger : (StockEntity?, StockError?) -> Unit {
    override fun invoke(entity: StockEntity?, error: StockError?) {
        if (error != null) Log.e("ReceiptProvider", "updateStock failed! $error")
    }
}
