/*
 * Shows a history of product price changes as a table, one row per PriceChangeRowEntity, with
 * columns for product, time, source document, and old and new buying and selling prices. Each
 * constructor registers the same eight columns with the DataTable base class. Each column pairs a
 * factory that makes a themed TextView cell with an update callback that writes one row's value
 * into that cell. The formatter properties are read only when a cell is updated, not when the
 * columns are built. So a formatter assigned after construction is used from the next cell update
 * onward.
 */
package com.torratix.ecr.screenStatistics.priceChangeOverview

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import java.math.BigDecimal
import java.util.Date

/**
 * A table view whose columns are fixed at construction; callers supply the rows and, through the
 * public properties, the formatting.
 */
class PriceChangeDataTable : DataTable<PriceChangeRowEntity> {

    /**
     * Read by the four price columns through getOldPrice and getNewPrice each time a price cell is
     * updated; it can be assigned after construction.
     */
    var priceFormatter: PriceFormatter? = null
    /**
     * When null, the time column shows "–" instead of a formatted date.
     */
    var dateFormatter: DateFormatter? = null

    /**
     * Used when the view is created in code. The three constructors register identical column
     * lists, so any change to a column must be made in all three to keep tables the same however
     * they are built.
     */
    constructor(context: Context) : super(context) {
        addColumns(
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_product))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = p.productName },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.proforma_invoices_date_time))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ ->
                            if (v is TextView) v.text = dateFormatter?.formatShortDateTime(context, p.createdAt ?: Date()) ?: "–"
                        },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_incoming_receipt))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = p.warehouseDocumentName ?: context.getString(R.string.price_change_manual) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_old_buying_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getOldPrice(p.oldBuyingPrice, p.newBuyingPrice) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_new_buying_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getNewPrice(p.oldBuyingPrice, p.newBuyingPrice) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_old_selling_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getOldPrice(p.oldSellingPrice, p.newSellingPrice) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_new_selling_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getNewPrice(p.oldSellingPrice, p.newSellingPrice) },
                ActionsColumn(this)
        )
    }

    /**
     * Used when the view is inflated from layout XML. Column order, headers and cell callbacks
     * match the other two constructors.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_product))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = p.productName },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.proforma_invoices_date_time))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ ->
                            if (v is TextView) v.text = dateFormatter?.formatShortDateTime(context, p.createdAt ?: Date()) ?: "–"
                        },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_incoming_receipt))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = p.warehouseDocumentName ?: context.getString(R.string.price_change_manual) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_old_buying_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getOldPrice(p.oldBuyingPrice, p.newBuyingPrice) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_new_buying_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getNewPrice(p.oldBuyingPrice, p.newBuyingPrice) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_old_selling_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getOldPrice(p.oldSellingPrice, p.newSellingPrice) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_new_selling_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getNewPrice(p.oldSellingPrice, p.newSellingPrice) },
                ActionsColumn(this)
        )
    }

    /**
     * Used for inflation with an explicit default style attribute; it builds the same columns as
     * the other constructors.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_product))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = p.productName },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.proforma_invoices_date_time))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ ->
                            if (v is TextView) v.text = dateFormatter?.formatShortDateTime(context, p.createdAt ?: Date()) ?: "–"
                        },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_incoming_receipt))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = p.warehouseDocumentName ?: context.getString(R.string.price_change_manual) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_old_buying_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getOldPrice(p.oldBuyingPrice, p.newBuyingPrice) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_new_buying_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getNewPrice(p.oldBuyingPrice, p.newBuyingPrice) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_old_selling_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getOldPrice(p.oldSellingPrice, p.newSellingPrice) },
                Column<PriceChangeRowEntity>(this, context.getString(R.string.price_change_new_selling_price))
                        .view { createCellView() }
                        .onViewUpdate { v, p, _ -> if (v is TextView) v.text = getNewPrice(p.oldSellingPrice, p.newSellingPrice) },
                ActionsColumn(this)
        )
    }

    /**
     * Returns the formatted old price only when the price actually changed; otherwise it returns
     * "–", so columns for the price that stayed the same stay blank. For example, old 10.00 and
     * new 12.50 shows 10.00, while 10.00 and 10.00 shows "–". The `!=` check uses
     * BigDecimal.equals, which also compares scale, so 5.0 and 5.00 count as changed and both
     * values are shown. Two nulls compare equal and give "–".
     */
    private fun getOldPrice(oldPrice: BigDecimal?, newPrice: BigDecimal?): String {
        return if (oldPrice != newPrice) priceFormatter?.getSpannableString(oldPrice).toString() else "–"
    }

    /**
     * Mirrors getOldPrice with the same equality test, but formats the new value, so the old and
     * new columns of one pair are always either both filled or both "–".
     */
    private fun getNewPrice(oldPrice: BigDecimal?, newPrice: BigDecimal?): String {
        return if (oldPrice != newPrice) priceFormatter?.getSpannableString(newPrice).toString() else "–"
    }

    /**
     * Each call makes a fresh TextView wrapped in the DataTableBodyCell style, so every cell gets
     * the table's body styling without any XML. The update callbacks only write text when the view
     * is a TextView, so a different view type here would leave the cells empty.
     */
    private fun createCellView(): View {
        return TextView(ContextThemeWrapper(context, R.style.DataTableBodyCell))
    }
}
