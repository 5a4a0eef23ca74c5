/*
 * Builds a two-column table of shift payment-method reports, with one row per payment method
 * showing its name and gross, and a footer row filled from footerRowEntity. Each of the three
 * constructors adds the same columns, so a change to one of them must be repeated in the other
 * two. The cell and footer lambdas read priceFormatter and ecrModel each time they run, not when
 * they are created, so values assigned after construction are picked up by later calls.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.ShiftPaymentMethodReport

class PaymentMethodsReportDataTable : ReportDataTable<ShiftPaymentMethodReport> {
    /**
     * When this is null, the formatting step yields null, so row cells fall back to the raw
     * value's toString() and the gross footer shows "-".
     */
    var priceFormatter: PriceFormatter? = null
    /**
     * Only handed on to the formatter calls and never read directly here, so it may stay null.
     */
    var ecrModel: Model? = null

    // Rows show the gross in the payment currency, the footer shows the total in the default currency
    constructor(context: Context) : super(context) {
        // For the gross cell, if either grossInCurrency or the formatter is null, the cell shows
        // grossInCurrency.toString() without formatting. The footer shows "-" if footerRowEntity,
        // its gross or the formatter is null.
        addColumns(
                Column<ShiftPaymentMethodReport>(context.getString(R.string.payment_method)).text { it.paymentMethod.toString() }.footerRowText { context.getString(R.string.total) },
                Column<ShiftPaymentMethodReport>(context.getString(R.string.gross)).text { report -> report.grossInCurrency?.let { priceFormatter?.currencyFormattedText(it, ecrModel, report.paymentCurrency ?: "") }
                        ?: report.grossInCurrency.toString() }.footerRowText { footerRowEntity?.gross?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) }
                        ?: "-" }
        )
    }

    /**
     * Adds the same columns as the single-argument constructor, and attrs only goes to the
     * superclass.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
                Column<ShiftPaymentMethodReport>(context.getString(R.string.payment_method)).text { it.paymentMethod.toString() }.footerRowText { context.getString(R.string.total) },
                Column<ShiftPaymentMethodReport>(context.getString(R.string.gross)).text { report -> report.grossInCurrency?.let { priceFormatter?.currencyFormattedText(it, ecrModel, report.paymentCurrency ?: "") }
                        ?: report.grossInCurrency.toString() }.footerRowText { footerRowEntity?.gross?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) }
                        ?: "-" }
        )
    }

    /**
     * Adds the same columns again, and attrs and defStyle only go to the superclass.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
                Column<ShiftPaymentMethodReport>(context.getString(R.string.payment_method)).text { it.paymentMethod.toString() }.footerRowText { context.getString(R.string.total) },
                Column<ShiftPaymentMethodReport>(context.getString(R.string.gross)).text { report -> report.grossInCurrency?.let { priceFormatter?.currencyFormattedText(it, ecrModel, report.paymentCurrency ?: "") }
                        ?: report.grossInCurrency.toString() }.footerRowText { footerRowEntity?.gross?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) }
                        ?: "-" }
        )
    }

    companion object {
        /**
         * Holds the class name and is not read anywhere in this file.
         */
        const val TAG = "PaymentMethodsReportDataTable"
    }
}
