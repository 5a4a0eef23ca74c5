/*
 * Builds a two-column tips table with one row per payment method, a gross column, and a footer row
 * whose first cell is the total label. Columns are registered in init, which runs after the
 * superclass constructor. Their lambdas read ecrModel, priceFormatter and the dates only when
 * invoked, so these can be assigned after construction.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.TipShiftReport
import java.util.Date

class TipsShiftReportPerPaymentDataTable : ReportDataTable<TipShiftReport> {

    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var startDate: Date? = null
    var endDate: Date? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    init {
        addColumns(
            DataTable.Column<TipShiftReport>(this, context.getString(R.string.payment_method)).apply {
                text { "${it.paymentMethod}" }
                footerRowText { context.getString(R.string.total) }
            },
            DataTable.Column<TipShiftReport>(this, context.getString(R.string.gross)).apply {
                // Row cells format grossInCurrency, while the footer formats the footer entity's
                // gross field; an unset date becomes a fresh Date() on each call.
                text { it.grossInCurrency?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate?: Date(), endDate?: Date(), priceFormatter)  } ?:"${it.grossInCurrency}" }
                footerRowText { footerRowEntity?.gross?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate?: Date(), endDate?: Date(), priceFormatter) } ?: "-" }
            }
        )
    }

    companion object {
        const val TAG = "TipReportUserDataTable"
    }
}
