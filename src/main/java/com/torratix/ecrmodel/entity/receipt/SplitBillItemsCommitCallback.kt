/*
 * Runs once the split-bill transaction completes: it copies each selected line onto the new
 * receipt one at a time, then reports the new receipt's id, plus an error on failure, to the
 * completion on the original looper.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.math.BigDecimal

internal class SplitBillItemsCommitCallback(
    private val selectedGoods: List<ReceiptLineEntity>,
    private val origLooper: Looper,
    private val provider: ReceiptProvider,
    private val receiptId: EntityId,
    private val completion: (EntityId?, Error?) -> Unit,
    private val receipt: ReceiptEntity
): (Boolean) -> Unit {

    override fun invoke(success: Boolean) {

        // Lines are copied whether or not the transaction succeeded; a missing description,
        // quantity or unit price becomes an empty string or zero, and the percent discount is
        // passed as its absolute value, so -10 becomes 10.
        selectedGoods.forEach { origItem ->
            provider.addItemSynchronously(
                receiptId,
                origItem.description ?: "",
                origItem.quantity ?: BigDecimal.ZERO,
                origItem.grossUnitPrice ?: BigDecimal.ZERO,
                provider.model.receiptLineProvider.getReceiptLineVats(origItem),
                origItem.journalEntryAmountDiscount?.grossAmount,
                origItem.journalEntryPercentDiscount?.percentage?.abs(),
                origItem.journalEntryItem?.productId, origItem.journalEntryItem?.ingredients, origItem.taxExemptReason,
                origItem.journalEntryItem?.feeName, origItem.journalEntryItem?.fee, origItem.journalEntryItem?.feeId)
        }

        // Posting to origLooper runs the completion on the caller's thread, only after every item
        // has been added.
        Handler(origLooper).post {
            if (success) {
                completion(receipt._id, null)
            } else {
                // On failure the new id is still passed along, together with a localized error
                // message.
                completion(
                    receipt._id,
                    Error(provider.model.baseContext.resources.getString(R.string.error_return_of_goods_has_failed))
                )
            }
        }
    }
}
