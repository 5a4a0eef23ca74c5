/*
 * Shows deposit report rows as a three-column table of date and time, user name and gross amount.
 * Each constructor registers the same columns through addColumns. The cell lambdas read the
 * mutable formatter, model and date fields only when they run, so callers can set those fields
 * after the view is built. A row with no time or no user name shows the dash string in that cell.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.DepositReport
import java.util.Date

/**
 * Report table over DepositReport entries, built on ReportDataTable, whose Column builder takes a
 * header label and a per-row text lambda.
 */
class DepositDataTableCRO : ReportDataTable<DepositReport> {

    /**
     * The model, the formatters and the date range are optional and nothing in this class assigns
     * them. The gross column passes the model, priceFormatter and dates to
     * Currency.defaultCurrencyFormattedText, and the date column uses dateFormatter.
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var dateFormatter: DateFormatter? = null
    /**
     * A null start or end date is replaced by a new Date(), the current time, on every formatting
     * call. With both null, the range passed is now to now.
     */
    var startDate: Date? = null
    var endDate: Date? = null

    companion object {
        const val TAG = "DepositDataTable"
    }

    /**
     * Code-only constructor. The three constructors follow the standard View signatures and each
     * adds identical columns, so a change to any column has to be made in all three.
     */
    constructor(context: Context) : super(context) {
        addColumns(
                Column<DepositReport>(context.getString(R.string.print_date_time))
                        .text {
                            // Formats the row time with dateFormatter for the current context. A
                            // row whose time is null gets the dash string instead.
                            it.time?.let { time ->
                                dateFormatter?.formatShortDateTime(context, time).toString()
                            }
                                    ?: context.getString(R.string.dash)
                        },

                Column<DepositReport>(context.getString(R.string.print_lbl_user_name))
                        .text {
                            // Uses the report's user name as is and falls back to the dash string
                            // when it is null.
                            it.username
                                    ?: context.getString(R.string.dash)
                        },

                Column<DepositReport>(context.getString(R.string.gross))
                        .text {
                            // A non-null deposit goes to Currency.defaultCurrencyFormattedText
                            // together with the model, the date range and priceFormatter, and the
                            // returned value becomes the cell text.
                            it.deposit?.let { deposit ->
                                Currency.defaultCurrencyFormattedText(deposit, ecrModel, startDate ?: Date(), endDate
                                        ?: Date(), priceFormatter)
                            }
                                    ?: it.deposit.toString()
                        }
        )
    }

    /**
     * Constructor the Android layout inflater calls when the table is declared in XML. Its columns
     * match the other constructors.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
                Column<DepositReport>(context.getString(R.string.print_date_time))
                        .text {
                            it.time?.let { time ->
                                dateFormatter?.formatShortDateTime(context, time).toString()
                            }
                                    ?: context.getString(R.string.dash)
                        },

                Column<DepositReport>(context.getString(R.string.print_lbl_user_name))
                        .text {
                            it.username
                                    ?: context.getString(R.string.dash)
                        },

                Column<DepositReport>(context.getString(R.string.gross))
                        .text {
                            it.deposit?.let { deposit ->
                                Currency.defaultCurrencyFormattedText(deposit, ecrModel, startDate ?: Date(), endDate
                                        ?: Date(), priceFormatter)
                            }
                                    ?: it.deposit.toString()
                        }
        )
    }

    /**
     * Adds a default style attribute for themed inflation. It builds the same three columns as the
     * other constructors.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
                Column<DepositReport>(context.getString(R.string.print_date_time))
                        .text {
                            it.time?.let { time ->
                                dateFormatter?.formatShortDateTime(context, time).toString()
                            }
                                    ?: context.getString(R.string.dash)
                        },

                Column<DepositReport>(context.getString(R.string.print_lbl_user_name))
                        .text {
                            it.username
                                    ?: context.getString(R.string.dash)
                        },

                Column<DepositReport>(context.getString(R.string.gross))
                        .text {
                            it.deposit?.let { deposit ->
                                Currency.defaultCurrencyFormattedText(deposit, ecrModel, startDate ?: Date(), endDate
                                        ?: Date(), priceFormatter)
                            }
                                    ?: it.deposit.toString()
                        }
        )
    }
}
