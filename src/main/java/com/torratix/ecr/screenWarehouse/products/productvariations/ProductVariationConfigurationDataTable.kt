/*
 * Shows variation type/value pairs as a table with one name column, one value column and a per-row
 * actions column, and hands the row picked for editing or deletion to callbacks the owner assigns.
 */
package com.torratix.ecr.screenWarehouse.products.productvariations

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.views.datatable.DataTable

class ProductVariationConfigurationDataTable : DataTable<VariationTypeValue> {

    /**
     * Each callback receives the row's element, and stays null until assigned, so its action does
     * nothing until then.
     */
    var onEditVariationValue: ((VariationTypeValue) -> Unit)? = null
    var onDeleteVariation: ((VariationTypeValue) -> Unit)? = null

    init {
        // The value column's updater sets text only when the cell view is a TextView.
        addColumns(
                Column<VariationTypeValue>(this, context.getString(R.string.product_variations_configure_variation_name))
                        .text { it.typeName }
                        .onViewUpdate { v, e, _ -> (v as? TextView)?.text = e.typeName },
                Column<VariationTypeValue>(this, context.getString(R.string.product_variations_configure_variation_value))
                        .text { it.typeValue }
                        .onViewUpdate { v, e, _ -> (v as? TextView)?.text = e.typeValue }
        )
        // Added after the data columns, so actions appear last.
        addColumn(DataTable.ActionsColumn(this))
        // Every row gets the same two actions, whatever the arguments; callbacks are read when an
        // action fires, so assigning them after construction still works.
        adapter.onSetRowActions = {_, _ ->
            arrayListOf(
                    DataTable.RowAction<VariationTypeValue>(context.getString(R.string.product_variation_edit_variation_type), null) { _, ds -> onEditVariationValue?.invoke(ds) },
                    DataTable.RowAction<VariationTypeValue>(context.getString(R.string.product_variation_delete_variation_type), null) { _, ds -> onDeleteVariation?.invoke(ds) })
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
}
