/*
 * Handles the result of adding a payment to a generated receipt: it logs the milliseconds since
 * startTime under the receipt's index, then closes the receipt and hands the close result to
 * ReceiptCloseLogHandler.
 */
package com.torratix.ecr.screenSettings.test

import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

class ReceiptAddPaymentHandler constructor(
    private val index: Int,
    private val startTime: Long,
    private val fragment: TestFragment,
    private val receiptId: EntityId
) : (ReceiptEntity?, Error?) -> Unit {
    override fun invoke(receipt: ReceiptEntity?, e: Error?) {
        Log.d(
            "Generate",
            "$index addPayment finished ${System.currentTimeMillis() - startTime}"
        )
        // On any error the chain stops here, so the receipt stays open and no close time is
        // logged; otherwise user and defaultCurrencyCode must be set, or !! throws.
        if (e == null)
            fragment.ecrModel.receiptProvider.close(
                receiptId,
                fragment.user!!,
                fragment.defaultCurrencyCode!!
            ) { error -> ReceiptCloseLogHandler(index, startTime)(error) }
    }
}
