/*
 * Writes the shift turnover total into the turnoverValue text view, formatted by
 * Currency.defaultCurrencyFormattedText with the report's date range and price formatter.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.Currency
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import java.util.Date

internal fun ShiftReportFragmentCro.displayTurnoverReport(
    turnoverSum: BigDecimal?,
    startDate: Date,
    endDate: Date
) {
    if (turnoverSum != null) {
        view!!.findViewById<MaterialTextView>(R.id.turnoverValue)?.text =
            Currency.defaultCurrencyFormattedText(
                turnoverSum,
                ecrModel,
                startDate,
                endDate,
                priceFormatter
            )
    } else {
        // A null sum means there is no turnover value, so the shared dash string is shown instead
        // of a zero amount.
        view!!.findViewById<MaterialTextView>(R.id.turnoverValue)?.text =
            getString(com.torratix.ecr.R.string.dash)
    }
}
