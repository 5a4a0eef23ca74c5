/*
 * Shows user shift reports as a two-column table with a user name column and a gross column, plus
 * a footer that labels the row as the total and formats the footer entity's gross. All three
 * constructors register the same columns. The column lambdas read ecrModel and priceFormatter each
 * time they run, so setting these after construction affects later renders.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet

import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.UserShiftReport

class UsersShiftReportDataTable : ReportDataTable<UserShiftReport> {
    companion object {
        const val TAG = "VatReportDataTable"
    }

    /**
     * Set by the owner after construction. Until it is set, the formatter calls receive null for
     * the model.
     */
    var ecrModel: Model? = null
    /**
     * While this is null, the row cells fall back to the raw value text and the footer shows "-".
     */
    var priceFormatter: PriceFormatter? = null

    /**
     * Used for creation from code. The column setup here is repeated in the other two
     * constructors, so a change to the columns must be made in all three.
     */
    constructor(context: Context) : super(context) {
        addColumns(
                Column<UserShiftReport>(context.getString(R.string.settings_users_name))
                        .text { it.username.toString() }
                        .footerRowText { context.getString(R.string.total) },
                Column<UserShiftReport>(context.getString(R.string.gross))
                        .text {
                            // This stays null when grossInCurrency is null, when priceFormatter is
                            // not set, or when the formatter itself returns null. A null
                            // paymentCurrency is passed as an empty string rather than as null.
                            val formattedText = it.grossInCurrency?.let { grossInCurrency ->
                                priceFormatter?.currencyFormattedText(grossInCurrency, ecrModel, it.paymentCurrency ?: "")
                            }
                            // Fallback: when no formatted text is available, the cell shows the
                            // value's plain toString() text instead.
                            formattedText ?: it.grossInCurrency.toString()
                        }
                        .footerRowText {
                            // The footer uses the default currency rather than a row's
                            // paymentCurrency. It shows "-" when footerRowEntity, its gross or
                            // priceFormatter is null.
                            footerRowEntity?.gross?.let { gross ->
                                priceFormatter?.defaultCurrencyFormattedText(gross, ecrModel)
                            } ?: "-"
                        }
        )
    }

    /**
     * Used when the view is inflated from XML. It registers the same columns as the context-only
     * constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
                Column<UserShiftReport>(context.getString(R.string.settings_users_name))
                        .text { it.username.toString() }
                        .footerRowText { context.getString(R.string.total) },
                Column<UserShiftReport>(context.getString(R.string.gross))
                        .text {
                            val formattedText = it.grossInCurrency?.let { grossInCurrency ->
                                priceFormatter?.currencyFormattedText(grossInCurrency, ecrModel, it.paymentCurrency ?: "")
                            }
                            formattedText ?: it.grossInCurrency.toString()
                        }
                        .footerRowText {
                            footerRowEntity?.gross?.let { gross ->
                                priceFormatter?.defaultCurrencyFormattedText(gross, ecrModel)
                            } ?: "-"
                        }
        )
    }

    /**
     * Used when inflating with a style attribute. It registers the same columns as the other
     * constructors.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
                Column<UserShiftReport>(context.getString(R.string.settings_users_name))
                        .text { it.username.toString() }
                        .footerRowText { context.getString(R.string.total) },
                Column<UserShiftReport>(context.getString(R.string.gross))
                        .text {
                            val formattedText = it.grossInCurrency?.let { grossInCurrency ->
                                priceFormatter?.currencyFormattedText(grossInCurrency, ecrModel, it.paymentCurrency ?: "")
                            }
                            formattedText ?: it.grossInCurrency.toString()
                        }
                        .footerRowText {
                            footerRowEntity?.gross?.let { gross ->
                                priceFormatter?.defaultCurrencyFormattedText(gross, ecrModel)
                            } ?: "-"
                        }
        )
    }
}
