package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import android.content.Context

/**
 * Callback that re-applies the closed receipt filter, used from
 * [ClosedElectronicReceiptsFragment]'s closed receipt number filter after the text changes.
 */
internal class ApplyClosedReceiptFilterAction(
    private val fragment: ClosedElectronicReceiptsFragment
) : (Context) -> Unit {

    /**
     * The Context argument goes unused; the filter is read and applied through the fragment this
     * action was built with.
     */
    override fun invoke(context: Context) {
        fragment.applyClosedReceiptFilter()
    }
}
