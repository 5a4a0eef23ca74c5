/*
 * Runs when the return-receipt transaction completes: it adds one item to the return receipt for
 * each original line, then reports the result on the given looper. The success flag picks between
 * a null error and a localized failure message; the receipt id is passed in both cases.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.math.BigDecimal

internal class ReturnGoodsLinesCommitted(private val currentList: Map<ReceiptLineEntity, Pair<BigDecimal, BigDecimal>>,
                                private val origLooper: Looper,
                                private val provider: ReceiptProvider,
                                private val receiptId: EntityId,
                                private val completion: (EntityId?, Error?) -> Unit,
                                private val receipt: ReceiptEntity): (Boolean)->Unit
{
    override fun invoke(success: Boolean) {
        for (line in currentList.keys) {
            // Each line is copied field by field, using the first and second values of its pair
            // from currentList; a missing description becomes an empty string and a missing gross
            // unit price becomes zero.
            provider.addItemSynchronously(
                    receiptId,
                    line.description ?: "",
                    currentList[line]?.first ?: BigDecimal.ZERO,
                    line.grossUnitPrice ?: BigDecimal.ZERO,
                    provider.model.receiptLineProvider.getReceiptLineVats(line),
                    currentList[line]?.second,
                    line.journalEntryPercentDiscount?.percentage,
                    line.journalEntryItem?.productId,
                    line.journalEntryItem?.ingredients,
                    line.taxExemptReason,
                    line.journalEntryItem?.feeName,
                    line.journalEntryItem?.fee,
                    line.journalEntryItem?.feeId
            )

        }

        /* handle completion on the original looper */
        val handler = Handler(origLooper)
        // Posting through a Handler on origLooper runs the completion on that looper's thread
        // rather than the current one.
        handler.post {
            if (success) completion(receipt._id, null)
            else completion(receipt._id, Error(provider.model.baseContext.resources.getString(R.string.error_return_of_goods_has_failed)))
        }
    }
}
