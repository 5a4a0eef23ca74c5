/*
 * Shows a table of product price changes, one row per PriceChangeRowEntity, with columns for
 * product, time, source document, old and new buying price, old and new selling price, and a
 * trailing actions column. Each of the three view constructors registers the same column list, so
 * the table is the same whether built in code or inflated from a layout. Every cell is a styled
 * TextView from createCellView, filled by its column's update lambda. The update lambdas read
 * priceFormatter and dateFormatter each time a cell is updated, so assigning them after
 * construction still takes effect.
 */
package com.torratix.ecr.cro.screenStatistics.priceChangeOverview

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.Currency
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.screenStatistics.priceChangeOverview.PriceChangeRowEntity
import com.torratix.ecr.views.datatable.DataTable
import java.math.BigDecimal
import java.util.Date

// Placeholder shown for missing dates and for prices that did not change
private const val EM_DASH = "\u2013"

/**
 * Rows are PriceChangeRowEntity objects; column headers come from string resources.
 */
class PriceChangeDataTableCro : DataTable<PriceChangeRowEntity> {

    /**
     * Read inside getOldPrice and getNewPrice on every price cell update, not captured when the
     * columns are built.
     */
    var priceFormatter: PriceFormatter? = null
    /**
     * When this is null, or a row has no createdAt, the date column shows EM_DASH.
     */
    var dateFormatter: DateFormatter? = null

    /**
     * Column order here is product, date and time, source, old buying, new buying, old selling,
     * new selling, actions; the other two constructors repeat it and must be kept in step.
     */
    constructor(context: Context) : super(context) {
        // The lambdas capture this constructor's context to load strings; the third onViewUpdate
        // argument is not used by any column.
        addColumns(
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_product))
                .view { createCellView() }
                .onViewUpdate { view, e, _ -> if (view is TextView) view.text = e.productName },
            Column<PriceChangeRowEntity>(context.getString(R.string.proforma_invoices_date_time))
                .view { createCellView() }
                .onViewUpdate { view, e, _ -> if (view is TextView) view.text = e.createdAt?.let { dateFormatter?.formatShortDateTime(context, it) } ?: EM_DASH },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_incoming_receipt))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = if (e.isFromOrder == true) {
                        // Only an explicit true picks this label, so a null isFromOrder falls
                        // through to the else branch; this one string comes from
                        // com.torratix.ecr.cro.R, while the others come from com.torratix.ecr.R.
                        context.getString(com.torratix.ecr.cro.R.string.price_change_receipt)
                    } else {
                        // Example: isFromOrder null with warehouseDocumentName "W-1" shows "W-1";
                        // with both null the manual label is shown.
                        e.warehouseDocumentName ?: context.getString(R.string.price_change_manual)
                    }
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_old_buying_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getOldPrice(e.oldBuyingPrice, e.newBuyingPrice, Currency.getCurrencySymbol(e.oldBuyingCurrency.orEmpty()))
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_new_buying_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getNewPrice(e.oldBuyingPrice, e.newBuyingPrice, Currency.getCurrencySymbol(e.newBuyingCurrency.orEmpty()))
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_old_selling_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getOldPrice(e.oldSellingPrice, e.newSellingPrice, Currency.getCurrencySymbol(e.oldSellingCurrency.orEmpty()))
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_new_selling_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getNewPrice(e.oldSellingPrice, e.newSellingPrice, Currency.getCurrencySymbol(e.newSellingCurrency.orEmpty()))
                },
            ActionsColumn()
        )
    }

    /**
     * Constructor used for layout inflation; its column list matches the first constructor's.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Each price column passes both the old and new value of its pair, and a null currency
        // code is turned into an empty string before Currency.getCurrencySymbol.
        addColumns(
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_product))
                .view { createCellView() }
                .onViewUpdate { view, e, _ -> if (view is TextView) view.text = e.productName },
            Column<PriceChangeRowEntity>(context.getString(R.string.proforma_invoices_date_time))
                .view { createCellView() }
                .onViewUpdate { view, e, _ -> if (view is TextView) view.text = e.createdAt?.let { dateFormatter?.formatShortDateTime(context, it) } ?: EM_DASH },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_incoming_receipt))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = if (e.isFromOrder == true) {
                        // Same receipt label as the first constructor, from
                        // com.torratix.ecr.cro.R.
                        context.getString(com.torratix.ecr.cro.R.string.price_change_receipt)
                    } else {
                        // Document name first, manual label when the name is null.
                        e.warehouseDocumentName ?: context.getString(R.string.price_change_manual)
                    }
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_old_buying_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getOldPrice(e.oldBuyingPrice, e.newBuyingPrice, Currency.getCurrencySymbol(e.oldBuyingCurrency.orEmpty()))
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_new_buying_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getNewPrice(e.oldBuyingPrice, e.newBuyingPrice, Currency.getCurrencySymbol(e.newBuyingCurrency.orEmpty()))
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_old_selling_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getOldPrice(e.oldSellingPrice, e.newSellingPrice, Currency.getCurrencySymbol(e.oldSellingCurrency.orEmpty()))
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_new_selling_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getNewPrice(e.oldSellingPrice, e.newSellingPrice, Currency.getCurrencySymbol(e.newSellingCurrency.orEmpty()))
                },
            ActionsColumn()
        )
    }

    /**
     * Constructor for inflation with a default style attribute; it builds the same columns as the
     * other two.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        // Same eight columns in the same order, so a column index means the same thing whatever
        // constructor created the view.
        addColumns(
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_product))
                .view { createCellView() }
                .onViewUpdate { view, e, _ -> if (view is TextView) view.text = e.productName },
            Column<PriceChangeRowEntity>(context.getString(R.string.proforma_invoices_date_time))
                .view { createCellView() }
                .onViewUpdate { view, e, _ -> if (view is TextView) view.text = e.createdAt?.let { dateFormatter?.formatShortDateTime(context, it) } ?: EM_DASH },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_incoming_receipt))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = if (e.isFromOrder == true) {
                        // Shown only when isFromOrder is exactly true.
                        context.getString(com.torratix.ecr.cro.R.string.price_change_receipt)
                    } else {
                        // Falls back to the manual label when the row has no warehouse document
                        // name.
                        e.warehouseDocumentName ?: context.getString(R.string.price_change_manual)
                    }
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_old_buying_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getOldPrice(e.oldBuyingPrice, e.newBuyingPrice, Currency.getCurrencySymbol(e.oldBuyingCurrency.orEmpty()))
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_new_buying_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getNewPrice(e.oldBuyingPrice, e.newBuyingPrice, Currency.getCurrencySymbol(e.newBuyingCurrency.orEmpty()))
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_old_selling_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getOldPrice(e.oldSellingPrice, e.newSellingPrice, Currency.getCurrencySymbol(e.oldSellingCurrency.orEmpty()))
                },
            Column<PriceChangeRowEntity>(context.getString(R.string.price_change_new_selling_price))
                .view { createCellView() }
                .onViewUpdate { view, e, _ ->
                    if (view is TextView) view.text = getNewPrice(e.oldSellingPrice, e.newSellingPrice, Currency.getCurrencySymbol(e.newSellingCurrency.orEmpty()))
                },
            ActionsColumn()
        )
    }

    /**
     * getOldPrice and getNewPrice use the same comparison, so both columns of a price pair either
     * both show prices or both show the dash.
     */
    private fun getOldPrice(oldPrice: BigDecimal?, newPrice: BigDecimal?, currency: String?): String {
        // On nullable BigDecimal, != uses equals, which also compares scale: 1.0 and 1.00 count as
        // different and both are shown. Two nulls count as equal, which gives the dash.
        return if (oldPrice != newPrice) {
            // toString drops any spans from the formatted text, then a space and the symbol are
            // appended; a null symbol leaves a trailing space after the price.
            priceFormatter?.getSpannableString(oldPrice).toString() + " ${currency.orEmpty()}"
        } else {
            // An unchanged price shows only the placeholder, which makes the changed values stand
            // out.
            EM_DASH
        }
    }

    /**
     * Mirror of getOldPrice that formats the new value of the pair.
     */
    private fun getNewPrice(oldPrice: BigDecimal?, newPrice: BigDecimal?, currency: String?): String {
        return if (oldPrice != newPrice) {
            // Same format as the old column: the formatted price, a space, then the currency
            // symbol.
            priceFormatter?.getSpannableString(newPrice).toString() + " ${currency.orEmpty()}"
        } else {
            // Placeholder when both values are equal, matching the old column of the same pair.
            EM_DASH
        }
    }

    /**
     * Builds a new TextView for every cell, with DataTableBodyCell applied as a theme overlay
     * through ContextThemeWrapper around the view's own context.
     */
    private fun createCellView(): View =
        TextView(ContextThemeWrapper(context, R.style.DataTableBodyCell))
}
