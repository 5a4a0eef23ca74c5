/*
 * Builds a product table on top of DataTable with columns for name, price, VAT label and group, an
 * optional stock column, and an actions column. The three constructors run the same setup, so any
 * change to columns or actions has to be made in all three. Every cell's text and colour go
 * through the shared onViewUpdate helper, which colours the cell with getRowColor using the stock
 * colours held in the companion object. The Edit and Delete row actions are built inside a lambda
 * that reads the flags and callbacks each time it runs, so callers can set those properties after
 * construction.
 */
package com.torratix.ecr.screenWarehouse.products

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable

/**
 * Rows are ProductRowEntity values. Whether a row is shown comes from isShown(), and its colour
 * comes from getRowColor.
 */
class ProductRowsDataTable : DataTable<ProductRowEntity> {
    /**
     * Passed to getProductPrice and getStockAmount each time a cell is rendered, so a change shows
     * on the next render. A null value is passed through as it is.
     */
    var priceFormatter: PriceFormatter? = null
    var numberFormatter: NumberFormatter? = null
    /**
     * Called by the Edit row action. While it is null, tapping Edit does nothing.
     */
    var primaryAction: ((View, ProductRowEntity) -> Unit)? = null
    /**
     * Called by the Delete row action. While it is null, tapping Delete does nothing.
     */
    var deleteAction: ((View, ProductRowEntity) -> Unit)? = null
    /**
     * Adds the Edit entry to each row's actions. It is read when the onSetRowActions lambda runs,
     * not when the table is built.
     */
    var hasEditAddAction: Boolean = false
    /**
     * Adds the Delete entry to each row's actions, subject to the MainActivity canUseEcr check.
     */
    var hasDeleteAction: Boolean = false

    /**
     * Constructor for creating the table from code.
     */
    constructor(context: Context) : super(context) {
        // The colours go into the companion object, so they are shared by every table instance.
        // When the warehouse is disabled they keep their current values, which start as black.
        if ((context.applicationContext as? Application)?.warehouseEnabled == true) {
            colorDefault = Color.BLACK
            colorLowStock = ContextCompat.getColor(this.context, R.color.colorLowStock)
            colorNoStock = ContextCompat.getColor(this.context, R.color.colorNoStock)
        }

        // Column order is name, sum, VAT and group, then stock if the warehouse is enabled, then
        // actions. A missing VAT shows as "?".
        addColumns(
            Column<ProductRowEntity>(this, context.getString(R.string.product_name))
                .text { p ->
                    p.name.toString()
                }
                .onViewUpdate { v, p, rh ->
                    // Hidden rows are collapsed to zero size
                    if (p.isShown()) {
                        // Both branches set the size explicitly, so a row holder that first showed
                        // a hidden entity and is then bound to a shown one gets its full width and
                        // wrap-content height back.
                        rh.itemView.visibility = View.VISIBLE
                        rh.itemView.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    } else {
                        // GONE together with 0x0 layout params keeps the hidden row from taking
                        // any space in the parent.
                        rh.itemView.visibility = View.GONE
                        rh.itemView.layoutParams = LinearLayout.LayoutParams(0, 0)
                    }
                    // The name cell is written and coloured by the same helper that the other
                    // columns use.
                    onViewUpdate(v, p, p.name.toString())
                },
            Column<ProductRowEntity>(this, context.getString(R.string.closed_receipt_line_sum))
                .text { p ->
                    p.getProductPrice(priceFormatter)
                }
                .onViewUpdate { v, p, _ ->
                    onViewUpdate(v, p, p.getProductPrice(priceFormatter))
                },
            Column<ProductRowEntity>(this, context.getString(R.string.closed_receipt_line_vat))
                .text { p -> p.getVat()?.label ?: "?" }
                .onViewUpdate { v, p, _ ->
                    onViewUpdate(v, p, p.getVat()?.label ?: "?")
                },
            Column<ProductRowEntity>(this, context.getString(R.string.warehouse_groups))
                .text { p ->
                    p.groupName
                }
                .onViewUpdate { v, p, _ ->
                    onViewUpdate(v, p, p.groupName)
                }
        )

        // Show warehouse fields only when enabled
        if ((context?.applicationContext as? Application)?.warehouseEnabled == true) {
            // The stock amount is formatted with priceFormatter. This column exists only when the
            // warehouse is enabled at construction time.
            addColumn(
                Column<ProductRowEntity>(this, context.getString(R.string.warehouse_product_stock_amount))
                    .text { p ->
                        p.getStockAmount(priceFormatter)
                    }
                    .onViewUpdate { v, p, _ ->
                        onViewUpdate(v, p, p.getStockAmount(priceFormatter))
                    }
            )
        }
        // Added last, so the actions always sit in the rightmost column.
        addColumn(ActionsColumn(this))

        // Both lambda arguments are ignored, so every row gets an action list with the same
        // entries.
        adapter.onSetRowActions = { _, _ ->
            val list = mutableListOf<RowAction<ProductRowEntity>>()
            if (hasEditAddAction) {
                list.add(
                    RowAction<ProductRowEntity>(context.getString(R.string.button_edit)) { v, p ->
                        primaryAction?.invoke(v, p)
                    }
                )
            }
            if ((context !is MainActivity || (context as MainActivity).canUseEcr()) && hasDeleteAction) {
                list.add(
                    RowAction<ProductRowEntity>(context.getString(R.string.button_delete)) { v, p ->
                        deleteAction?.invoke(v, p)
                    }
                )
            }
            list
        }
    }

    /**
     * Constructor used when the table is inflated from XML. It repeats the setup of the code
     * constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Overwrites the shared companion colours, just as the code constructor does.
        if ((context.applicationContext as? Application)?.warehouseEnabled == true) {
            colorDefault = Color.BLACK
            colorLowStock = ContextCompat.getColor(this.context, R.color.colorLowStock)
            colorNoStock = ContextCompat.getColor(this.context, R.color.colorNoStock)
        }

        // Same columns in the same order as the code constructor, so tables built either way look
        // alike.
        addColumns(
            Column<ProductRowEntity>(this, context.getString(R.string.product_name))
                .text { p -> p.name.toString() }
                .onViewUpdate { v, p, rh ->
                    // Hidden rows are collapsed to zero size
                    if (p.isShown()) {
                        // Restores full width and wrap-content height for a shown row after the
                        // holder has been collapsed.
                        rh.itemView.visibility = View.VISIBLE
                        rh.itemView.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    } else {
                        rh.itemView.visibility = View.GONE
                        rh.itemView.layoutParams = LinearLayout.LayoutParams(0, 0)
                    }
                    onViewUpdate(v, p, p.name.toString())
                },
            Column<ProductRowEntity>(this, context.getString(R.string.closed_receipt_line_sum))
                .text { p -> p.getProductPrice(priceFormatter) }
                .onViewUpdate { v, p, _ ->
                    onViewUpdate(v, p, p.getProductPrice(priceFormatter))
                },
            Column<ProductRowEntity>(this, context.getString(R.string.closed_receipt_line_vat))
                .text { p -> p.getVat()?.label ?: "?" }
                .onViewUpdate { v, p, _ ->
                    onViewUpdate(v, p, p.getVat()?.label ?: "?")
                },
            Column<ProductRowEntity>(this, context.getString(R.string.warehouse_groups))
                .text { p -> p.groupName }
                .onViewUpdate { v, p, _ ->
                    onViewUpdate(v, p, p.groupName)
                }
        )

        // Show warehouse fields only when enabled
        if ((context?.applicationContext as? Application)?.warehouseEnabled == true) {
            // The stock column depends on the warehouse flag at construction time.
            addColumn(
                Column<ProductRowEntity>(this, context.getString(R.string.warehouse_product_stock_amount))
                    .text { p -> p.getStockAmount(priceFormatter) }
                    .onViewUpdate { v, p, _ ->
                        onViewUpdate(v, p, p.getStockAmount(priceFormatter))
                    }
            )
        }
        // Added after the conditional stock column, which keeps actions last.
        addColumn(ActionsColumn(this))

        // The flags and callbacks are read here on each call, not captured when the lambda is
        // assigned.
        adapter.onSetRowActions = { _, _ ->
            val list = mutableListOf<RowAction<ProductRowEntity>>()

            if (hasEditAddAction) {
                list.add(
                    RowAction<ProductRowEntity>(context.getString(R.string.button_edit)) { v, p ->
                        primaryAction?.invoke(v, p)
                    }
                )
            }
            if ((context !is MainActivity || (context as MainActivity).canUseEcr()) && hasDeleteAction) {
                list.add(
                    RowAction<ProductRowEntity>(context.getString(R.string.button_delete)) { v, p ->
                        deleteAction?.invoke(v, p)
                    }
                )
            }
            list
        }
    }

    /**
     * Constructor with a default style attribute. It repeats the same setup.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        // Writes the shared colours again, so the last table constructed with the warehouse
        // enabled decides them for all tables.
        if ((context.applicationContext as? Application)?.warehouseEnabled == true) {
            colorDefault = Color.BLACK
            colorLowStock = ContextCompat.getColor(this.context, R.color.colorLowStock)
            colorNoStock = ContextCompat.getColor(this.context, R.color.colorNoStock)
        }

        // The column definitions match the other two constructors.
        addColumns(
            Column<ProductRowEntity>(this, context.getString(R.string.product_name))
                .text { p ->
                    p.name.toString()
                }
                .onViewUpdate { v, p, rh ->
                    // Hidden rows are collapsed to zero size
                    if (p.isShown()) {
                        rh.itemView.visibility = View.VISIBLE
                        rh.itemView.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    } else {
                        // Collapses a hidden row to zero size.
                        rh.itemView.visibility = View.GONE
                        rh.itemView.layoutParams = LinearLayout.LayoutParams(0, 0)
                    }
                    onViewUpdate(v, p, p.name.toString())
                },
            Column<ProductRowEntity>(this, context.getString(R.string.closed_receipt_line_sum))
                .text { p ->
                    p.getProductPrice(priceFormatter)
                }
                .onViewUpdate { v, p, _ ->
                    onViewUpdate(v, p, p.getProductPrice(priceFormatter))
                },
            Column<ProductRowEntity>(this, context.getString(R.string.closed_receipt_line_vat))
                .text { p -> p.getVat()?.label ?: "?" }
                .onViewUpdate { v, p, _ ->
                    onViewUpdate(v, p, p.getVat()?.label ?: "?")
                },
            Column<ProductRowEntity>(this, context.getString(R.string.warehouse_groups))
                .text { p ->
                    p.groupName
                }
                .onViewUpdate { v, p, _ ->
                    onViewUpdate(v, p, p.groupName)
                }
        )

        // Show warehouse fields only when enabled
        if ((context?.applicationContext as? Application)?.warehouseEnabled == true) {
            // Stock column, added only when the warehouse is enabled.
            addColumn(
                Column<ProductRowEntity>(this, context.getString(R.string.warehouse_product_stock_amount))
                    .text { p ->
                        p.getStockAmount(priceFormatter)
                    }
                    .onViewUpdate { v, p, _ ->
                        onViewUpdate(v, p, p.getStockAmount(priceFormatter))
                    }
            )
        }
        addColumn(ActionsColumn(this))

        // Builds the Edit and Delete actions with the same rules as the other constructors.
        adapter.onSetRowActions = { _, _ ->
            val list = mutableListOf<RowAction<ProductRowEntity>>()
            if (hasEditAddAction) {
                list.add(
                    RowAction<ProductRowEntity>(context.getString(R.string.button_edit)) { v, p ->
                        primaryAction?.invoke(v, p)
                    }
                )
            }
            if ((context !is MainActivity || (context as MainActivity).canUseEcr()) && hasDeleteAction) {
                list.add(
                    RowAction<ProductRowEntity>(context.getString(R.string.button_delete)) { v, p ->
                        deleteAction?.invoke(v, p)
                    }
                )
            }
            list
        }
    }

    /**
     * Shared by every data column. It sets the cell text and colours it by the row's stock state.
     */
    private fun onViewUpdate(v: View, p: ProductRowEntity, value: CharSequence) {
        // Views that are not TextViews are left untouched, getting neither text nor colour.
        if (v !is TextView) return
        v.text = value
        // getRowColor picks one of the three companion colours for the row.
        v.setTextColor(p.getRowColor(colorDefault, colorLowStock, colorNoStock))
    }

    /**
     * These values are shared by every instance of the class, and each constructor may overwrite
     * them.
     */
    companion object {
        /**
         * A constant name string for this class.
         */
        const val TAG = "ProductRowsDataTable"
        /**
         * Colour passed to getRowColor for normal rows. Set to black when the warehouse is
         * enabled.
         */
        var colorDefault = Color.BLACK
        /**
         * Colour passed to getRowColor for low stock. Read from resources when the warehouse is
         * enabled, black otherwise.
         */
        var colorLowStock = Color.BLACK
        /**
         * Colour passed to getRowColor for no stock. Read from resources when the warehouse is
         * enabled, black otherwise.
         */
        var colorNoStock = Color.BLACK
    }
}
