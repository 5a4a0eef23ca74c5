/*
 * Shows the lines of a closed receipt as a table with name, quantity, gross price, VAT rate, VAT
 * amount and discount columns, formatted through optional number and price formatters. All three
 * constructors run the same setup: the columns, a row-update hook that shades selected rows, and
 * one select row action that forwards to primaryAction. Selection state comes from the inherited
 * viewModel, and selected rows show the quantity of the matching item next to the line's own
 * quantity. Setting ecrModel refreshes the adapter so the columns that depend on it render again.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

open class ReceiptLinesDataTable : DataTable<ReceiptLineEntity>, Serializable {

    var ecrModel: Model? = null
        set(value) {
            field = value
            // The price, VAT rate and VAT amount columns read ecrModel while rendering, so rows
            // drawn before this assignment keep their old text until the adapter is notified.
            adapter.notifyDataSetChanged()
        }
    var date: Date? = null
    var numberFormatter: NumberFormatter? = null
    var priceFormatter: PriceFormatter? = null

    var primaryAction: ((View, ReceiptLineEntity) -> Unit)? = null

    constructor(context: Context) : super(context) {
        setupColumns()
        setupRowUpdate()
        setupRowActions()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupColumns()
        setupRowUpdate()
        setupRowActions()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setupColumns()
        setupRowUpdate()
        setupRowActions()
    }

    protected open fun setupColumns() {
        addColumns(
            getNameColumn(),
            getAmountColumn(),
            getGrossPriceColumn(),
            getVatPercentageColumn(),
            getVatCalculatedAmountColumn(),
            getDiscountColumn()
        )
    }

    protected fun getNameColumn() = Column<ReceiptLineEntity>(
        this,
        context.getString(R.string.closed_receipt_line_name)
    ).text {
        it.description.toString()
    }

    protected fun getAmountColumn() = Column<ReceiptLineEntity>(
        this,
        context.getString(R.string.closed_receipt_line_amount)
    ).text { receiptLine ->
        if (viewModel?.isSelected(receiptLine) == true) {
            // The matching item is found by the line's journal entry item id, and its quantity is
            // negated and rounded half-up to two places; for example, an item quantity of -1.5 on
            // a line of 3 produces 1.50 (of 3.00), before number formatting.
            val originalQuantity = receiptLine.journalEntryItem?._id?.let { viewModel?.getItem(it) }?.quantity?.negate()?.setScale(2, RoundingMode.HALF_UP)
            "${originalQuantity?.let { numberFormatter?.formatNumberValue(it) }} (of ${receiptLine.quantity?.setScale(2, RoundingMode.HALF_UP)?.let { numberFormatter?.formatNumberValue(it) }})"
        } else {
            "${receiptLine.quantity?.setScale(2, RoundingMode.HALF_UP)?.let { numberFormatter?.formatNumberValue(it) }}"
        }
    }

    protected fun getGrossPriceColumn() = Column<ReceiptLineEntity>(
        this,
        context.getString(R.string.closed_receipt_line_sum)
    ).text {
        // With no priceFormatter the raw BigDecimal text is shown instead of a currency string.
        priceFormatter?.defaultCurrencyFormattedText(it.price, ecrModel) ?: it.price.toString()
    }

    protected fun getVatPercentageColumn() = Column<ReceiptLineEntity>(
        this,
        context.getString(R.string.closed_receipt_line_vat)
    ).text { receiptLine ->
        val vatRate = receiptLine.journalEntryVats?.firstOrNull()?.getVat(ecrModel)?.rate?.multiply(BigDecimal(100))?.setScale(2, RoundingMode.HALF_UP)

        // Only the first VAT entry is used, and its rate is multiplied by 100; for example, 0.21
        // becomes 21.00. A missing rate or formatter shows a dash.
        if (vatRate == null) {
            "-"
        } else {
            numberFormatter?.formatNumberValue(vatRate) ?: "-"
        }
    }

    protected fun getVatCalculatedAmountColumn() = Column<ReceiptLineEntity>(
        this,
        context.getString(R.string.closed_receipt_line_vat_amount)
    ).text {
        val vat = getTotalVat(it)

        vat?.let { vatAmount -> priceFormatter?.defaultCurrencyFormattedText(vatAmount, ecrModel) }
            ?: "-"
    }

    /**
     * Multiplies the first VAT entry's rate by that entry's quantity, treating a missing quantity
     * as zero, then rounds half-up to two places; for example, 0.5 times 3 gives 1.50. It is open
     * so subclasses can compute the amount differently.
     */
    protected open fun getTotalVat(receiptLine: ReceiptLineEntity) =
        receiptLine.journalEntryVats?.firstOrNull()?.rate?.multiply(receiptLine.journalEntryVats?.firstOrNull()?.quantity ?: BigDecimal.ZERO)?.setScale(2, RoundingMode.HALF_UP)

    protected fun getDiscountColumn() = Column<ReceiptLineEntity>(
        this,
        context.getString(R.string.closed_receipt_discount)
    ).text { "" }
        .onViewUpdate { view, receiptLine, _ ->
            (view as TextView).text = if (receiptLine.totalDiscounts.compareTo(BigDecimal.ZERO) == 0) {
                "-"
            } else {
                // The warning colour is applied only in this branch, when the discount is
                // non-zero.
                view.setTextColor(resources.getColor(R.color.colorWarning, null))
                "${numberFormatter?.formatNumberValue(receiptLine.totalDiscounts.setScale(2, RoundingMode.HALF_UP))}"
            }
        }

    private fun setupRowUpdate() {
        adapter.onRowUpdate = { view, journalEntryLine ->
            changeBackgroundColor(view, journalEntryLine)
        }
    }

    private fun setupRowActions() {

        // primaryAction is read when the action fires, so it can be assigned after construction.
        adapter.onSetRowActions = { _, _ ->
            arrayListOf(
                RowAction(
                    context.getString(R.string.input_button_select),
                    null,
                    { view, receiptLine ->
                        primaryAction?.invoke(view, receiptLine)
                    }
                )
            )
        }
    }

    private fun changeBackgroundColor(view: View, receiptLine: ReceiptLineEntity) {
        if (viewModel?.isSelected(receiptLine) == true) {
            view.setBackgroundColor(resources.getColor(R.color.colorBackgroundVariant, null))
        } else {
            view.setBackgroundColor(resources.getColor(R.color.colorBackground, null))
        }
    }

}
