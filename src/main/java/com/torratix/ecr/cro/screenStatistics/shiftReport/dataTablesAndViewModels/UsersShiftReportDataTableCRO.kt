/*
 * Displays a per-user shift report of UserShiftReport rows as a ReportDataTable with name and
 * gross columns and a totals footer. Each of the three constructors builds the same column
 * definitions, so edits must stay in step across them. Money values go through
 * Currency.defaultCurrencyFormattedText, fed by the mutable ecrModel, priceFormatter and
 * date-range properties. The lambdas read these properties at formatting time, not at
 * construction.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.UserShiftReport
import java.util.Date

/**
 * Footer cells come from the inherited footerRowEntity; no totals are computed in this class.
 */
class UsersShiftReportDataTableCRO : ReportDataTable<UserShiftReport> {
    /**
     * These start null; set them before the table formats values. Each null date falls back to a
     * fresh Date() on every call, so leaving both unset gives a range from now to now.
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var startDate: Date? = null
    var endDate: Date? = null

    /**
     * Constructor for creating the table in code.
     */
    constructor(context: Context) : super(context) {
        // The name column's footer is the localized total string. The gross footer formats
        // footerRowEntity.gross, a different field from the rows' grossInCurrency, and shows a
        // dash when the entity or that value is null.
        addColumns(
            Column<UserShiftReport>(context.getString(R.string.settings_users_name))
                .text { it.username.toString() }
                .footerRowText { context.getString(R.string.total) },

            Column<UserShiftReport>(context.getString(R.string.gross))
                .text { it.grossInCurrency?.let { gross -> Currency.defaultCurrencyFormattedText(
                    gross,
                    ecrModel,
                    startDate ?: Date(),
                    endDate ?: Date(),
                    priceFormatter
                ) } ?: it.grossInCurrency.toString()}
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
     * XML inflation constructor; it repeats the column setup above.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        addColumns(
            Column<UserShiftReport>(context.getString(R.string.settings_users_name))
                .text { it.username.toString() }
                .footerRowText { context.getString(R.string.total) },

            Column<UserShiftReport>(context.getString(R.string.gross))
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
                ) }?: "-" }
        )
    }

    /**
     * XML inflation constructor with a style attribute; it adds the same columns.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {

        addColumns(
            Column<UserShiftReport>(context.getString(R.string.settings_users_name))
                .text { it.username.toString() }
                .footerRowText { context.getString(R.string.total) },

            Column<UserShiftReport>(context.getString(R.string.gross))
                .text {
                    // A null grossInCurrency bypasses the formatter, and the cell shows that
                    // value's toString instead.
                    it.grossInCurrency?.let { gross -> Currency.defaultCurrencyFormattedText(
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

        const val TAG = "VatReportDataTable"
    }
}
