/*
 * Lays out the lines of a closed receipt as a six-column table, swapping in gross price and VAT
 * columns and adding a fee column. Money cells go through Currency.defaultCurrencyFormattedText
 * with the table's date, or the current time when date is null, for both date arguments. The VAT
 * column takes its amount from getTotalVat.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.items

import android.content.Context
import android.util.AttributeSet
import android.util.Log

import com.torratix.ecr.R
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.Currency
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.ReceiptLinesDataTable
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity

import java.math.BigDecimal
import java.util.Date

class ReceiptLinesDataTableCro : ReceiptLinesDataTable {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun setupColumns() {
        addColumns(getNameColumn(), getAmountColumn(), getGrossPriceColumnCro(),
                getVatCalculatedAmountColumnCro(), getDiscountColumn(), getFeeColumn())
    }

    /**
     * Sums rate times quantity over the line's VAT entries, with a null rate adding zero, and
     * rounds half up to two places. For example, 1.25×3 plus 0.333×1 gives 4.083, returned as
     * 4.08, and a line with no entries gives 0.00.
     */
    override fun getTotalVat(receiptLine: ReceiptLineEntity): BigDecimal? {
        var value = BigDecimal.ZERO
        receiptLine.journalEntryVats?.forEach {
            value += it.rate?.multiply(it.quantity) ?: BigDecimal.ZERO
        }
        return value.setScale(2, BigDecimal.ROUND_HALF_UP)
    }

    private fun getFeeColumn(): DataTable.Column<ReceiptLineEntity> =
            DataTable.Column<ReceiptLineEntity>(this, context.getString(R.string.product_fees_group)).text { value ->
                // Lines without a fee, or with a zero fee, show a dash
                if (value.journalEntryItem?.fee != null && value.journalEntryItem?.fee?.compareTo(BigDecimal.ZERO) != 0) {
                    // The cell shows the fee times the line quantity, so a fee of 0.50 on a
                    // quantity of 4 gives 2.00.
                    val fee = value.journalEntryItem?.fee?.multiply(value.journalEntryItem?.quantity)
                    Log.d("ReceiptLinesDataTableCro getFeeColumn", "$date")
                    // If formatting returns null, the raw BigDecimal text is shown instead.
                    Currency.defaultCurrencyFormattedText(fee, ecrModel, date ?: Date(), date ?: Date(), priceFormatter) ?: fee.toString()
                } else {
                    "-"
                }
            }

    private fun getGrossPriceColumnCro(): DataTable.Column<ReceiptLineEntity> =
            DataTable.Column<ReceiptLineEntity>(this, context.getString(R.string.closed_receipt_line_sum)).text { value ->
                Log.d("ReceiptLinesDataTableCro getGrossPriceColumnCro", "$date")
                Currency.defaultCurrencyFormattedText(value.price, ecrModel, date ?: Date(), date ?: Date(), priceFormatter) ?: value.price.toString()
            }

    private fun getVatCalculatedAmountColumnCro(): DataTable.Column<ReceiptLineEntity> =
            DataTable.Column<ReceiptLineEntity>(this, context.getString(R.string.closed_receipt_line_vat_amount)).text { value ->
                getTotalVat(value)?.let { vatValue ->
                    Log.d("ReceiptLinesDataTableCro getFeeColumn", "$date")
                    // A null formatted result, like a null total, falls through to the dash below.
                    Currency.defaultCurrencyFormattedText(vatValue, ecrModel, date ?: Date(), date ?: Date(), priceFormatter)
                } ?: run { "-" }
            }
}
