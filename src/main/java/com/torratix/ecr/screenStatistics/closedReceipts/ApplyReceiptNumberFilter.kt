package com.torratix.ecr.screenStatistics.closedReceipts

import android.content.Context

/**
 * Applies the closed-receipt filter after the text of the receipt-number
 * filter field has changed.
 */
internal class ApplyReceiptNumberFilter(
    private val fragment: ClosedReceiptsFragment
) : (Context) -> Unit {

    /**
     * The context argument goes unused; the filter reads its state from the fragment.
     */
    override fun invoke(context: Context) {
        fragment.applyClosedReceiptFilter()
    }
}
