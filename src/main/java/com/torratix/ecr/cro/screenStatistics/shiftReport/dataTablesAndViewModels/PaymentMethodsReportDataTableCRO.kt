/*
 * Shows shift payment-method totals as a two-column report table: the payment method name and its
 * gross amount, with a footer row labelled as the total. The gross cells and the footer are
 * formatted by Currency.defaultCurrencyFormattedText using the model, the price formatter and a
 * date range. The column lambdas read these fields each time they run, so the fields should be set
 * before the table renders.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.utils.DateRangePicker
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.ShiftPaymentMethodReport
import java.util.Date

class PaymentMethodsReportDataTableCRO : ReportDataTable<ShiftPaymentMethodReport> {

    companion object {
        const val TAG = "PaymentMethodsReportDataTable"
    }

    /**
     * These three may stay null. They are handed to the currency formatter as they stand, and the
     * picker only supplies dates that startDate and endDate leave unset.
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var filterDateRangePicker: DateRangePicker? = null

    /**
     * Each bound is resolved on its own. With startDate set and endDate null, the end comes from
     * the picker, or from the current time if there is no picker.
     */
    var startDate: Date? = null
    var endDate: Date? = null

    init {
        // Columns appear in the order they are passed here, and each footer text lines up under
        // its own column.
        addColumns(

            Column<ShiftPaymentMethodReport>(this, context.getString(R.string.payment_method))
                .text { "${it.paymentMethod}" }
                .footerRowText { context.getString(R.string.total) },

            Column<ShiftPaymentMethodReport>(this, context.getString(R.string.gross))
                .text {
                    // Dates fall back to the picker's range, then to now
                    it.grossInCurrency?.let { value ->
                        Currency.defaultCurrencyFormattedText(
                            value,
                            this.ecrModel,
                            startDate ?: (filterDateRangePicker?.startDate ?: Date()),
                            endDate ?: filterDateRangePicker?.endDate ?: Date(),
                            priceFormatter
                        )
                    } ?: "${it.grossInCurrency}"
                }
                .footerRowText {
                    // If either footerRowEntity or its gross is null, the footer cell shows "-".
                    footerRowEntity?.gross?.let { value ->
                        Currency.defaultCurrencyFormattedText(
                            value,
                            this.ecrModel,
                            startDate ?: (filterDateRangePicker?.startDate ?: Date()),
                            endDate ?: filterDateRangePicker?.endDate ?: Date(),
                            priceFormatter
                        )
                    } ?: "-"
                }

        )
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    )

    constructor(context: Context) : super(context)

}
