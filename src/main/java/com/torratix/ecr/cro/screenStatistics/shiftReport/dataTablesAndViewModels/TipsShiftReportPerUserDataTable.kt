/*
 * Shows a per-user tips shift report as a ReportDataTable with a user-name column and a gross
 * column, each with a footer cell for totals. All three constructors add the same columns, so a
 * column change has to be made in each of them. Gross cells pass the amount, ecrModel, the date
 * range and priceFormatter to Currency.defaultCurrencyFormattedText. The lambdas read those
 * properties when they run, so values assigned after construction still apply.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.TipShiftReport
import java.util.Date

/**
 * Rows are TipShiftReport items; the footer text reads the inherited footerRowEntity rather than
 * any single row.
 */
class TipsShiftReportPerUserDataTable  : ReportDataTable<TipShiftReport> {

    /**
     * All four properties start null and are read only inside the gross lambdas. A null date is
     * replaced by Date(), the time of that call, so an unset range becomes now to now.
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var startDate: Date? = null
    var endDate: Date? = null

    /**
     * Programmatic constructor; the two attribute-set constructors below repeat this column setup
     * word for word.
     */
    constructor(context: Context) : super(context) {
        // The name column's footer shows the localized total label. In the gross column, a row
        // whose grossInCurrency is null skips formatting and falls back to toString. The footer
        // formats footerRowEntity.gross and prints a dash when either the entity or its gross is
        // null.
        addColumns(
            Column<TipShiftReport>(context.getString(R.string.settings_users_name))
                .text { it.username.toString() }
                .footerRowText { context.getString(R.string.total) },
            Column<TipShiftReport>(context.getString(R.string.gross))
                .text { it.grossInCurrency?.let { gross -> Currency.defaultCurrencyFormattedText(
                    gross,
                    ecrModel,
                    startDate ?: Date(),
                    endDate ?: Date(),
                    priceFormatter
                ) } ?: it.grossInCurrency.toString() }
                .footerRowText { footerRowEntity?.gross?.let { gross -> Currency.defaultCurrencyFormattedText(
                    gross,
                    ecrModel,
                    startDate ?: Date(),
                    endDate ?: Date(),
                    priceFormatter
                ) } ?: "-" }
        )
    }

    /**
     * Inflation constructor for XML attributes; it adds the same columns as above.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            Column<TipShiftReport>(context.getString(R.string.settings_users_name))
                .text { it.username.toString() }
                .footerRowText { context.getString(R.string.total) },
            Column<TipShiftReport>(context.getString(R.string.gross))
                .text { it.grossInCurrency?.let { gross -> Currency.defaultCurrencyFormattedText(
                    gross,
                    ecrModel,
                    startDate ?: Date(),
                    endDate ?: Date(),
                    priceFormatter
                ) } ?: it.grossInCurrency.toString() }
                .footerRowText { footerRowEntity?.gross?.let { gross -> Currency.defaultCurrencyFormattedText(
                    gross,
                    ecrModel,
                    startDate ?: Date(),
                    endDate ?: Date(),
                    priceFormatter
                ) } ?: "-" }
        )
    }

    /**
     * Inflation constructor with a default style; it adds the same columns again.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
            Column<TipShiftReport>(context.getString(R.string.settings_users_name))
                .text { it.username.toString() }
                .footerRowText { context.getString(R.string.total) },
            Column<TipShiftReport>(context.getString(R.string.gross))
                .text { it.grossInCurrency?.let { gross -> Currency.defaultCurrencyFormattedText(
                    gross,
                    ecrModel,
                    startDate ?: Date(),
                    endDate ?: Date(),
                    priceFormatter
                ) } ?: it.grossInCurrency.toString() }
                .footerRowText { footerRowEntity?.gross?.let { gross -> Currency.defaultCurrencyFormattedText(
                    gross,
                    ecrModel,
                    startDate ?: Date(),
                    endDate ?: Date(),
                    priceFormatter
                ) } ?: "-" }
        )
    }

    companion object {

        const val TAG = "TipReportDataTable"
    }
}
