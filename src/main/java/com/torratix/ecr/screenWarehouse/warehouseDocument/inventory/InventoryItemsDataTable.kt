/*
 * Shows the items of an inventory warehouse document as a table with columns for product name,
 * stock, entered quantity, a colour-coded difference, measuring unit and row actions. Each
 * constructor builds the same columns and the same row-action callback, so a change to one must be
 * repeated in the other two. The cells read `priceFormatter` when they render, and the row actions
 * read `ecrModel` and `isEditable` when they are built. Setting `ecrModel` and calling
 * `invalidate` both go through `reload`.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.User
import java.math.BigDecimal

class InventoryItemsDataTable : DataTable<WarehouseDocumentItemEntity> {

    /**
     * Supplies the user service that the row-action callback asks for the edit permission; while
     * it is null, no edit action is offered. The setter stores the value before calling `reload`,
     * so `reload` sees the new model.
     */
    var ecrModel: Model? = null
        set(value) {
            field = value
            reload()
        }

    private val currentUser: User?
        get() = ecrModel?.userService?.currentUser

    /**
     * Formats the stock, input and difference cells. When it is null, stock and input fall back to
     * `toString()` and the difference falls back to "-".
     */
    var priceFormatter: PriceFormatter? = null
    var numberFormatter: NumberFormatter? = null
    var dateFormatter: DateFormatter? = null

    /**
     * Called by the edit row action with the clicked view and that row's item.
     */
    var primaryAction: ((View, WarehouseDocumentItemEntity) -> Unit)? = null

    var deleteAction: ((View, WarehouseDocumentItemEntity) -> Unit)? = null
    /**
     * Together with the permission, this gates the edit action. Because it starts false, rows
     * offer no edit action until it is set to true.
     */
    var isEditable: Boolean = false

    constructor(context: Context) : super(context) {
        // The order of these columns sets the table's column order. The difference column's `text`
        // returns an empty string because its real text and colour are set in `onViewUpdate`.
        addColumns(
            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_name)}")
                .text { inventory -> inventory.productName ?: "" },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_stock)}")
                .text { if (it.stockQuantity == null) "-" else "${it.stockQuantity?.let { priceFormatter?.getSpannableString(it) ?: it.toString() }}" },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_input)}")
                .text { if (it.quantity == null) "-" else "${it.quantity?.let { priceFormatter?.getSpannableString(it) ?: it.toString() }}" },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_difference)}")
                .text { "" }
                .onViewUpdate { view, entity, _ ->
                    val text = getFormattedDifference(entity)
                    (view as TextView).apply {
                        this.text = text
                        // The `||` short-circuits, so `inventoryDifference` is only dereferenced
                        // when the text is not "-". `getFormattedDifference` gives something other
                        // than "-" only when the difference is non-null. A zero difference stays
                        // black even though the formatter renders it as a number.
                        if (text == "-" || entity.inventoryDifference!!.compareTo(BigDecimal.ZERO) == 0)
                            setTextColor(Color.BLACK)
                        else if (text.startsWith("-"))
                            // The sign is read from the formatted text. For example, a difference
                            // of -2 that formats with a leading minus turns red, while 3 turns
                            // green.
                            setTextColor(Color.RED)
                        else
                            setTextColor(Color.GREEN)
                    }
                },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_measuring_unit_name)}")
                .text { inventory -> inventory.measuringUnitName ?: "" },

            ActionsColumn<WarehouseDocumentItemEntity>(this)
        )

        // The list is rebuilt on every call, so it reflects the permission and `isEditable` at
        // that moment. The only action it can hold is edit, which forwards to `primaryAction`.
        adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<WarehouseDocumentItemEntity>>()

            if (ecrModel?.userService?.currentUserHasPermission(AppPermission.CREATE_EDIT_INVENTORY) == true && isEditable) {
                actions.add(RowAction(context.getString(R.string.button_edit), null, { view, warehouseDocumentItem ->
                    primaryAction?.invoke(view, warehouseDocumentItem)
                }))
            }

            actions
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Repeats the column setup of the single-argument constructor, for inflation from XML
        // attributes.
        addColumns(
            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_name)}")
                .text { inventory -> inventory.productName ?: "" },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_stock)}")
                .text { if (it.stockQuantity == null) "-" else "${it.stockQuantity?.let { priceFormatter?.getSpannableString(it) ?: it.toString() }}" },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_input)}")
                .text { if (it.quantity == null) "-" else "${it.quantity?.let { priceFormatter?.getSpannableString(it) ?: it.toString() }}" },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_difference)}")
                .text { "" }
                .onViewUpdate { view, entity, _ ->
                    val text = getFormattedDifference(entity)
                    (view as TextView).apply {
                        this.text = text
                        if (text == "-" || entity.inventoryDifference!!.compareTo(BigDecimal.ZERO) == 0)
                            setTextColor(Color.BLACK)
                        else if (text.startsWith("-"))
                            setTextColor(Color.RED)
                        else
                            setTextColor(Color.GREEN)
                    }
                },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_measuring_unit_name)}")
                .text { inventory -> inventory.measuringUnitName ?: "" },

            ActionsColumn<WarehouseDocumentItemEntity>(this)
        )

        // Repeats the same edit-action rule as the first constructor.
        adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<WarehouseDocumentItemEntity>>()

            if (ecrModel?.userService?.currentUserHasPermission(AppPermission.CREATE_EDIT_INVENTORY) == true && isEditable) {
                actions.add(RowAction(context.getString(R.string.button_edit), null, { view, warehouseDocumentItem ->
                    primaryAction?.invoke(view, warehouseDocumentItem)
                }))
            }

            actions
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        // Repeats the column setup of the single-argument constructor, for inflation with a
        // default style attribute.
        addColumns(
            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_name)}")
                .text { inventory -> inventory.productName ?: "" },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_stock)}")
                .text { if (it.stockQuantity == null) "-" else "${it.stockQuantity?.let { priceFormatter?.getSpannableString(it) ?: it.toString() }}" },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_input)}")
                .text { if (it.quantity == null) "-" else "${it.quantity?.let { priceFormatter?.getSpannableString(it) ?: it.toString() }}" },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_difference)}")
                .text { "" }
                .onViewUpdate { view, entity, _ ->
                    val text = getFormattedDifference(entity)
                    (view as TextView).apply {
                        this.text = text
                        if (text == "-" || entity.inventoryDifference!!.compareTo(BigDecimal.ZERO) == 0)
                            setTextColor(Color.BLACK)
                        else if (text.startsWith("-"))
                            setTextColor(Color.RED)
                        else
                            setTextColor(Color.GREEN)
                    }
                },

            Column<WarehouseDocumentItemEntity>(this, "${context.getString(R.string.inventory_measuring_unit_name)}")
                .text { inventory -> inventory.measuringUnitName ?: "" },

            ActionsColumn<WarehouseDocumentItemEntity>(this)
        )

        // Repeats the same edit-action rule as the first constructor.
        adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<WarehouseDocumentItemEntity>>()

            if (ecrModel?.userService?.currentUserHasPermission(AppPermission.CREATE_EDIT_INVENTORY) == true && isEditable) {
                actions.add(RowAction(context.getString(R.string.button_edit), null, { view, warehouseDocumentItem ->
                    primaryAction?.invoke(view, warehouseDocumentItem)
                }))
            }

            actions
        }
    }

    /**
     * Returns "-" when either the entered quantity or the difference is null, or when there is no
     * formatter or it returns null. Otherwise it returns the formatter's text. For example,
     * quantity 5 with difference -1 gives the formatted "-1", while a null quantity gives "-"
     * whatever the difference is.
     */
    private fun getFormattedDifference(item: WarehouseDocumentItemEntity): String {
        return if (item.quantity == null || item.inventoryDifference == null) "-"
        else priceFormatter?.getSpannableString(item.inventoryDifference!!)?.toString()
            ?: "-"
    }


    /**
     * Called from the `ecrModel` setter and from `invalidate`.
     */
    private fun reload() {
    }


    /**
     * Runs `reload` before the base class invalidates the view, so any reloaded state is in place
     * first.
     */
    override fun invalidate() {
        reload()
        super.invalidate()
    }


    companion object {
        /**
         * Holds the class's identifying string, which names warehouse document items rather than
         * this class.
         */
        const val TAG = "WarehouseDocumentItemsDataTable"
    }
}
