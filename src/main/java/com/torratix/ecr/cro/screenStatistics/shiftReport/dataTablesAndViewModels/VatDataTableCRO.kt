/*
 * Sets up a table view that shows VAT shift report rows with four columns: VAT group label, net,
 * VAT and gross. Each amount cell and each footer cell is formatted by
 * Currency.defaultCurrencyFormattedText. That call gets the model, a start and end date, and the
 * price formatter, all read from this view's mutable fields when a lambda runs. The footer cells
 * read the inherited footerRowEntity. A null amount, or a null footer entity, shows as "-".
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.utils.DateRangePicker
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.VatShiftReport
import java.util.Date

/**
 * Every constructor registers the same four columns. The cell lambdas capture this instance, so
 * fields assigned after construction still take effect the next time a cell's text is produced.
 */
class VatDataTableCRO: ReportDataTable<VatShiftReport> {

    companion object {
        const val TAG = "VatReportDataTable"
    }

    /**
     * Passed unchanged into every currency-format call, as the model argument. It is never
     * null-checked here, so a null value goes through as null.
     */
    var ecrModel: Model? = null
    /**
     * Passed as the last argument of every currency-format call. It may be null when the call is
     * made.
     */
    var priceFormatter: PriceFormatter? = null
    /**
     * Fallback source of dates. Its startDate and endDate are used only when the matching explicit
     * field below is null.
     */
    var filterDateRangePicker: DateRangePicker? = null
    /**
     * Takes precedence over the picker. The start date passed to formatting resolves as startDate,
     * then filterDateRangePicker?.startDate, then Date(). For example, if this is null and the
     * picker's start date is set, the picker's start date is used. If both are null, the current
     * time at the moment the cell is formatted is used.
     */
    var startDate: Date? = null
    /**
     * Resolved the same way as startDate, through filterDateRangePicker?.endDate and then Date().
     * The start and end are chosen independently, so a range can mix an explicit value with a
     * picker or current-time value.
     */
    var endDate: Date? = null


    /**
     * Constructor for creating the view from code. Its column definitions are identical to the
     * other two constructors, so a column change must be copied into all three.
     */
    constructor(context: Context) : super(context) {
        // The label column shows "-" for a null label, and its footer shows the localized total
        // string. The three amount columns map net, vat and gross, both from the row and from
        // footerRowEntity.
        addColumns(
            Column<VatShiftReport>(context.getString(R.string.vat_group))
                .text { model -> model.label?:"-" }
                .footerRowText { context.getString(R.string.total) },
            Column<VatShiftReport>(context.getString(R.string.net))
                .text { model -> model.net?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(), priceFormatter) } ?: "-" }
                .footerRowText { footerRowEntity?.net?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(), priceFormatter) } ?: "-" },
            Column<VatShiftReport>(context.getString(R.string.vat))
                .text { model -> model.vat?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(), priceFormatter) } ?: "-" }
                .footerRowText { footerRowEntity?.vat?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" },
            Column<VatShiftReport>(context.getString(R.string.gross))
                .text { model ->  model.gross?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" }
                .footerRowText { footerRowEntity?.gross?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" }
        )
    }


    /**
     * Constructor used when the view is inflated from a layout with attributes. It builds the same
     * columns as the code constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            Column<VatShiftReport>(context.getString(R.string.vat_group))
                .text { model -> model.label?:"-" }
                .footerRowText { context.getString(R.string.total) },
            Column<VatShiftReport>(context.getString(R.string.net))
                .text { model -> model.net?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" }
                .footerRowText { footerRowEntity?.net?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" },
            Column<VatShiftReport>(context.getString(R.string.vat))
                .text { model -> model.vat?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" }
                .footerRowText { footerRowEntity?.vat?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" },
            Column<VatShiftReport>(context.getString(R.string.gross))
                .text { model ->  model.gross?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(), priceFormatter) } ?: "-" }
                .footerRowText { footerRowEntity?.gross?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" }
        )
    }


    /**
     * Constructor for inflation with a default style attribute. Its column setup matches the other
     * two constructors exactly.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
            Column<VatShiftReport>(context.getString(R.string.vat_group))
                .text { model -> model.label?:"-" }
                .footerRowText { context.getString(R.string.total) },
            Column<VatShiftReport>(context.getString(R.string.net))
                .text { model -> model.net?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" }
                .footerRowText { footerRowEntity?.net?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" },
            Column<VatShiftReport>(context.getString(R.string.vat))
                .text { model -> model.vat?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" }
                .footerRowText { footerRowEntity?.vat?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(),priceFormatter) } ?: "-" },
            Column<VatShiftReport>(context.getString(R.string.gross))
                .text { model ->  model.gross?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(), priceFormatter) } ?: "-" }
                .footerRowText { footerRowEntity?.gross?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: filterDateRangePicker?.startDate ?: Date(), endDate ?: filterDateRangePicker?.endDate ?: Date(), priceFormatter) } ?: "-" }
        )
    }


}
