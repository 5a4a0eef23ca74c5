/*
 * Writes the formatted receipts total into the totalSum text view. The text comes from Currency,
 * using the model, the date picker's start and end dates and the price formatter.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.Currency
import com.google.android.material.textview.MaterialTextView

import java.math.BigDecimal

internal fun ClosedReceiptsFragmentCro.showTotalSum(totalReceipts: BigDecimal) {
    // The view may already be gone when the total arrives
    val tv = view?.findViewById<MaterialTextView>(R.id.totalSum)
    // If findViewById finds no totalSum view, tv is null and the ?. skips the assignment too.
    tv?.text =  Currency.defaultCurrencyFormattedText(
        totalReceipts,
        ecrModel,
        filterDateRangePicker.startDate,
        filterDateRangePicker.endDate,
        priceFormatter
    )
}
