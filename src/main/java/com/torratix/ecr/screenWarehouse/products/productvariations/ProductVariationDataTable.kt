/*
 * Displays a product's variations as a table with a name column, a price column and an actions
 * column. Each of the three view constructors builds the same columns and row actions. Cells read
 * `parentProduct` at render time for the price fallback. Row actions pass the clicked view and the
 * row entity to the `editVariation` and `triggerAvailability` callbacks set by the host. Rows
 * whose `variationAvailable` is not true are drawn in grey.
 */
package com.torratix.ecr.screenWarehouse.products.productvariations

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

class ProductVariationDataTable : DataTable<ProductCatalogItemEntity> {

    /**
     * Supplies the fallback price for variations without their own price. It is read each time a
     * cell is filled rather than captured at construction, so it can be assigned after the view is
     * built.
     */
    var parentProduct: ProductCatalogItemEntity? = null
    var priceFormatter: PriceFormatter? = null
    /**
     * Called by the first row action with the clicked view and that row's entity. While null,
     * tapping the action does nothing.
     */
    var editVariation: ((View, ProductCatalogItemEntity) -> Unit)? = null
    /**
     * Called by the second row action, whose label switches between enable and disable according
     * to the row's current `variationAvailable`.
     */
    var triggerAvailability: ((View, ProductCatalogItemEntity) -> Unit)? = null

    /**
     * Constructor for creating the view in code. The other two constructors repeat this setup, so
     * any change to columns or actions must be made in all three.
     */
    constructor(context: Context) : super(context) {
        val nameColumn = Column<ProductCatalogItemEntity>(this, context?.getString(R.string.product_variation_name) ?: "")
                .text { getVariationValues(it) }
                .onViewUpdate { v, i, _ ->
                    if (v is TextView) {
                        v.text = getVariationValues(i)
                        // Only an explicit true counts as available. Both null and false render
                        // grey.
                        if (i.variationAvailable == true) v.setTextColor(Color.BLACK) else v.setTextColor(Color.GRAY)
                    }

                }
        val priceColumn = Column<ProductCatalogItemEntity>(this, context?.getString(R.string.product_variation_price) ?: "")
                .text { it.price?.toString() ?: parentProduct?.price?.toString() ?: "–" }
                .onViewUpdate { v, i, _ ->
                    if (v is TextView) {
                        // Fallback chain: with a variation price of null and a parent price of
                        // 12.5 the cell shows "12.5". If both are null it shows "–".
                        v.text = i.price?.toString() ?: parentProduct?.price?.toString() ?: "–"
                        if (i.variationAvailable == true) v.setTextColor(Color.BLACK) else v.setTextColor(Color.GRAY)
                    }
                }
        addColumns(
                nameColumn,
                priceColumn
        )
        // Added after the two data columns. Its buttons come from `onSetRowActions` below.
        addColumn(DataTable.ActionsColumn(this))
        // Built per row with that row's entity, so the enable/disable label reflects each row's
        // own state when its actions are set.
        adapter.onSetRowActions = { _, entity ->
            arrayListOf(
                    RowAction(context.getString(R.string.product_variation_edit_price), null) { v, product ->
                        editVariation?.invoke(v, product)
                    },
                    RowAction(if (entity.variationAvailable == true) context.getString(R.string.product_variation_disable) else context.getString(R.string.product_variation_enable), null) { v, product ->
                        triggerAvailability?.invoke(v, product)
                    }
            )
        }
    }

    /**
     * Constructor used when the view is inflated from layout XML. It has the same setup as the
     * code constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val nameColumn = Column<ProductCatalogItemEntity>(this, context?.getString(R.string.product_variation_name) ?: "")
                .text { getVariationValues(it) }
                .onViewUpdate { v, i, _ ->
                    if (v is TextView) {
                        v.text = getVariationValues(i)
                        if (i.variationAvailable == true) v.setTextColor(Color.BLACK) else v.setTextColor(Color.GRAY)
                    }

                }
        val priceColumn = Column<ProductCatalogItemEntity>(this, context?.getString(R.string.product_variation_price) ?: "")
                .text { it.price?.toString() ?: parentProduct?.price?.toString() ?: "–" }
                .onViewUpdate { v, i, _ ->
                    if (v is TextView) {
                        v.text = i.price?.toString() ?: parentProduct?.price?.toString() ?: "–"
                        if (i.variationAvailable == true) v.setTextColor(Color.BLACK) else v.setTextColor(Color.GRAY)
                    }
                }
        addColumns(
                nameColumn,
                priceColumn
        )
        addColumn(DataTable.ActionsColumn(this))
        adapter.onSetRowActions = { _, entity ->
            arrayListOf(
                    RowAction(context.getString(R.string.product_variation_edit_price), null) { v, product ->
                        editVariation?.invoke(v, product)
                    },
                    RowAction(if (entity.variationAvailable == true) context.getString(R.string.product_variation_disable) else context.getString(R.string.product_variation_enable), null) { v, product ->
                        triggerAvailability?.invoke(v, product)
                    }
            )
        }
    }

    /**
     * Constructor that also takes a default style attribute. It has the same setup as the other
     * two.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val nameColumn = Column<ProductCatalogItemEntity>(this, context?.getString(R.string.product_variation_name) ?: "")
                .text { getVariationValues(it) }
                .onViewUpdate { v, i, _ ->
                    if (v is TextView) {
                        v.text = getVariationValues(i)
                        if (i.variationAvailable == true) v.setTextColor(Color.BLACK) else v.setTextColor(Color.GRAY)
                    }

                }
        val priceColumn = Column<ProductCatalogItemEntity>(this, context?.getString(R.string.product_variation_price) ?: "")
                .text { it.price?.toString() ?: parentProduct?.price?.toString() ?: "–" }
                .onViewUpdate { v, i, _ ->
                    if (v is TextView) {
                        v.text = i.price?.toString() ?: parentProduct?.price?.toString() ?: "–"
                        if (i.variationAvailable == true) v.setTextColor(Color.BLACK) else v.setTextColor(Color.GRAY)
                    }
                }
        addColumns(
                nameColumn,
                priceColumn
        )
        addColumn(DataTable.ActionsColumn(this))
        adapter.onSetRowActions = { _, entity ->
            arrayListOf(
                    RowAction(context.getString(R.string.product_variation_edit_price), null) { v, product ->
                        editVariation?.invoke(v, product)
                    },
                    RowAction(if (entity.variationAvailable == true) context.getString(R.string.product_variation_disable) else context.getString(R.string.product_variation_enable), null) { v, product ->
                        triggerAvailability?.invoke(v, product)
                    }
            )
        }
    }

    /**
     * Joins every value of the variation's map in the map's iteration order. For example, {color:
     * red, size: M} gives "red/M". A null variation or a null map returns an empty string.
     */
    internal fun getVariationValues(variation: ProductCatalogItemEntity?): String {
        var values = String()
        if (variation?.variationValues != null) {

            for (attribute in variation.variationValues?.keys!!) {
                // The separator is left out while the accumulated text is still blank. For
                // example, a first value of "" followed by "M" yields "M" rather than "/M".
                val separator = if (values.trim().isEmpty()) "" else SEPARATOR
                values += "$separator${variation.variationValues?.get(attribute)}"
            }
        }
        return values
    }

    companion object {
        /**
         * Placed between consecutive variation values in the name column.
         */
        const val SEPARATOR = "/"

    }
}
