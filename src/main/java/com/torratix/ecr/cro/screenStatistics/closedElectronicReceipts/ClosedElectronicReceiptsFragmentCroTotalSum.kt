/*
 * Writes the receipts total into the fragment's totalSum text view, formatted by Currency from the
 * model, the filter's start and end dates and the price formatter.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.Currency
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

internal fun ClosedElectronicReceiptsFragmentCro.updateTotalSum(totalReceipts: BigDecimal) {
    // Throws if the fragment has no view yet; a missing text view is skipped.
    view!!.findViewById<MaterialTextView>(R.id.totalSum)?.text =
        Currency.defaultCurrencyFormattedText(
            totalReceipts,
            ecrModel,
            filterDateRangePicker.startDate,
            filterDateRangePicker.endDate,
            priceFormatter
        )
}
