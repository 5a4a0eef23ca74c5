/*
 * Lists cash movements per user in a two-column table, with a footer row that labels the total and
 * formats footerRowEntity's gross. Body and footer amounts both go through
 * Currency.defaultCurrencyFormattedText with this view's model, formatter and period. The lambdas
 * read these when they run, not when the columns are added. The three constructors differ only in
 * which ReportDataTable constructor they call, and they add identical columns.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.CashMovementsReport
import java.util.Date

class CashMovementsDataTableCRO : ReportDataTable<CashMovementsReport> {

    companion object {
        const val TAG = "CashMovementsDataTable"
    }

    /**
     * Set these before rows or the footer are drawn. A null startDate or endDate is replaced by
     * the current time, so the period currency then follows the current year.
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var startDate : Date? = null
    var endDate : Date? = null

    /**
     * In the footer, a missing footerRowEntity, a null gross or a null formatter result all
     * produce a dash.
     */
    constructor(context: Context) : super(context) {
        // For body cells, a null gross prints the text null. A gross present with no formatter
        // prints its plain toString, because the elvis applies to the whole let result.
        addColumns(
            Column<CashMovementsReport>(context.getString(R.string.balance_cash_balance_title))
                .text { it.username.toString() }
                .footerRowText { context.getString(R.string.total) },
            Column<CashMovementsReport>(context.getString(R.string.gross))
                .text { it.gross?.let {
                    //Switching from kn currency to eur/
                    Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: Date(), endDate ?: Date(), priceFormatter) } ?: it.gross.toString()
                }
                .footerRowText { footerRowEntity?.gross?.let {
                    //Switching from kn currency to eur/
                    Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: Date(), endDate ?: Date(), priceFormatter) } ?: "-"
                } //TODO: add localized currency
        )
    }

    /**
     * Uses the same columns as the single-argument constructor. This is the constructor Android
     * calls when inflating the view from layout XML with attributes.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        addColumns(
            Column<CashMovementsReport>(context.getString(R.string.balance_cash_balance_title))
                .text { it.username.toString() }
                .footerRowText { context.getString(R.string.total) },
            Column<CashMovementsReport>(context.getString(R.string.gross))
                .text { it.gross?.let {
                    //Switching from kn currency to eur/
                    Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: Date(), endDate ?: Date(), priceFormatter)  } ?: it.gross.toString()
                }
                .footerRowText { footerRowEntity?.gross?.let {
                    //Switching from kn currency to eur/
                    Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: Date(), endDate ?: Date(), priceFormatter) } ?: "-"
                } //TODO: add localized currency
        )
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){
        addColumns(
            Column<CashMovementsReport>(context.getString(R.string.balance_cash_balance_title))
                .text { it.username.toString() }
                .footerRowText { context.getString(R.string.total) },
            Column<CashMovementsReport>(context.getString(R.string.gross))
                .text { it.gross?.let {
                    //Switching from kn currency to eur/
                    Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: Date(), endDate ?: Date(), priceFormatter)  } ?: it.gross.toString()
                }
                .footerRowText { footerRowEntity?.gross?.let {
                    //Switching from kn currency to eur/
                    Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: Date(), endDate ?: Date(), priceFormatter) } ?: "-"
                } //TODO: add localized currency
        )
    }
}
