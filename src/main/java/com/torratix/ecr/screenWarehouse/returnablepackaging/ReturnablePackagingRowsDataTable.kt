/*
 * Shows returnable packaging rows in a table with columns for name, price, an optional stock
 * amount and row actions, and colours each cell's text by the row's stock level. Each of the three
 * constructors builds the same columns. The stock column is added only when the application
 * reports warehouseEnabled at construction time. Cells are filled through the shared onViewUpdate
 * helper, which reads ecrModel, priceFormatter and the application flag each time it runs, so
 * those properties can be set after construction. Edit and Delete row actions call primaryAction
 * and deleteAction, and are offered only to a signed-in user holding the RETURNABLE_PACKAGING
 * permission.
 */
package com.torratix.ecr.screenWarehouse.returnablepackaging

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.screenWarehouse.products.ProductRowEntity
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.User
import java.math.BigDecimal

/**
 * Table view for ProductRowEntity rows; the code that creates it sets ecrModel, the formatters and
 * the two action callbacks on the instance.
 */
class ReturnablePackagingRowsDataTable : DataTable<ProductRowEntity> {

    companion object {
        const val TAG = "ReturnablePackagingRowsDataTable"
    }

    /**
     * Source of the current user and the stock provider; while it is null, every row gets an empty
     * action list and stock cells keep their placeholder text.
     */
    var ecrModel: Model? = null
    /**
     * Read through ecrModel on every access rather than stored, so a change of user shows up the
     * next time row actions are requested.
     */
    private val currentUser: User? get() = ecrModel?.userService?.currentUser
    /**
     * Called by the Edit row action with the tapped view and the row data; if left null, tapping
     * Edit does nothing.
     */
    var primaryAction: ((View, ProductCatalogItemEntity) -> Unit)? = null
    /**
     * Called by the Delete row action in the same way; if null, Delete does nothing.
     */
    var deleteAction: ((View, ProductCatalogItemEntity) -> Unit)? = null
    /**
     * Formats both prices and stock amounts; when null, the raw value's string form is shown and
     * the empty-stock placeholder falls back to a dash.
     */
    var priceFormatter: PriceFormatter? = null
    var numberFormatter: NumberFormatter? = null

    /**
     * Constructor for creating the table in code. Columns appear in the order they are added here:
     * name, price, the optional stock column, then actions.
     */
    constructor(context: Context) : super(context) {
        // Sorting by name is delegated to the view model and only happens when it is a
        // ReturnablePackagingRowsViewModel; with any other view model the sort callback does
        // nothing. Name and price cells go through onViewUpdate, so they take the same stock
        // colour as the stock cell.
        addColumns(
                DataTable.Column(this, context.getString(R.string.product_name))
                        .text { "${it.name}" }
                        .sort { ascending -> (this.viewModel as? ReturnablePackagingRowsViewModel)?.sortByName(ascending) }
                        .onViewUpdate { view, entry, _ -> onViewUpdate(view, entry, "${entry.name}") },
                DataTable.Column(this, context.getString(R.string.closed_receipt_line_sum))
                        .text { priceFormatter?.getSpannableString(it.price) ?: "${it.price}" }
                        .onViewUpdate { view, entry, _ ->
                            onViewUpdate(
                                    view,
                                    entry,
                                    priceFormatter?.getSpannableString(entry.price) ?: "${entry.price}"
                            )
                        }
        )

        (this.context?.applicationContext as? Application)?.let { application ->
            if (application.warehouseEnabled) {
                // Whether this column exists is decided once, here, from warehouseEnabled.
                // onViewUpdate rechecks the flag on each draw, so a later change alters the
                // colouring but not the set of columns.
                addColumn(
                        DataTable.Column(this, context.getString(R.string.warehouse_product_stock_amount))
                                .text { product ->
                                    var stockString = priceFormatter?.getString(null) ?: "-"
                                    // A product whose warehouses list is null or empty, or whose
                                    // _id is null, skips the lookup and shows the placeholder.
                                    val zoneIds = product.warehouses
                                    if (zoneIds != null && zoneIds.isNotEmpty()) {
                                        val id = product._id
                                        if (id != null) {
                                            // The callback writes into stockString, which is read
                                            // after getStockByProductId returns; a missing or
                                            // untracked stock item leaves the placeholder in
                                            // place.
                                            ecrModel?.stockProvider?.getStockByProductId(id) { stockItem ->
                                                if (stockItem != null && stockItem.isStockTracked == true) {
                                                    // Tracked stock is rendered with the price
                                                    // formatter, so amounts get the same number
                                                    // formatting as prices; comparing with true treats a
                                                    // null tracking flag as untracked.
                                                    stockString = priceFormatter?.getSpannableString(stockItem.amount)?.toString() ?: "${stockItem.amount}"
                                                }
                                            }
                                        }
                                    }
                                    stockString
                                }
                                .onViewUpdate { view, entry, _ ->
                                    var stockString = priceFormatter?.getString(null) ?: "-"
                                    // Same lookup as in the text block above, repeated because
                                    // this callback builds its own string before passing it to the
                                    // shared colouring helper.
                                    val zoneIds = entry.warehouses
                                    if (zoneIds != null && zoneIds.isNotEmpty()) {
                                        val id = entry._id
                                        if (id != null) {
                                            ecrModel?.stockProvider?.getStockByProductId(id) { stockItem ->
                                                if (stockItem != null && stockItem.isStockTracked == true) {
                                                    stockString = priceFormatter?.getSpannableString(stockItem.amount)?.toString() ?: "${stockItem.amount}"
                                                }
                                            }
                                        }
                                    }
                                    // Applies the stock string and the row's stock colour to the
                                    // cell.
                                    onViewUpdate(view, entry, stockString)
                                }
                )
            }
        }

        // The actions column is always added last, after the optional stock column.
        addColumn(ActionsColumn(this))

        // Both lambda parameters are ignored, so every row gets the same actions; the user and the
        // permission are checked again each time the adapter asks for them.
        adapter.setOnSetRowActions { _, _ ->
            if (currentUser == null) {
                // With no signed-in user, or no ecrModel, no actions are shown.
                listOf()
            } else {
                // Comparing with true treats a null model or user service as lacking the
                // permission.
                if (ecrModel?.userService?.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING) == true) {
                    listOf(
                            DataTable.RowAction(context.getString(R.string.button_edit), null) { clickedView, data ->
                                primaryAction?.invoke(clickedView, data)
                            },
                            DataTable.RowAction(context.getString(R.string.button_delete), null) { clickedView, data ->
                                deleteAction?.invoke(clickedView, data)
                            }
                    )
                } else {
                    // Signed-in users without RETURNABLE_PACKAGING see neither Edit nor Delete.
                    listOf()
                }
            }
        }
    }

    /**
     * Constructor used when the table is inflated from a layout with attributes; it repeats the
     * setup of the code constructor so both kinds of table get the same columns and actions.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Same name and price columns as in the first constructor, including the view-model sort
        // and the stock colouring through onViewUpdate.
        addColumns(
                DataTable.Column(this, context.getString(R.string.product_name))
                        .text { "${it.name}" }
                        .sort { ascending -> (this.viewModel as? ReturnablePackagingRowsViewModel)?.sortByName(ascending) }
                        .onViewUpdate { view, entry, _ -> onViewUpdate(view, entry, "${entry.name}") },
                DataTable.Column(this, context.getString(R.string.closed_receipt_line_sum))
                        .text { priceFormatter?.getSpannableString(it.price) ?: "${it.price}" }
                        .onViewUpdate { view, entry, _ ->
                            onViewUpdate(
                                    view,
                                    entry,
                                    priceFormatter?.getSpannableString(entry.price) ?: "${entry.price}"
                            )
                        }
        )

        (this.context?.applicationContext as? Application)?.let { application ->
            if (application.warehouseEnabled) {
                // Added only if warehouse support is on at inflation time.
                addColumn(
                        DataTable.Column(this, context.getString(R.string.warehouse_product_stock_amount))
                                .text { product ->
                                    var stockString = priceFormatter?.getString(null) ?: "-"
                                    val zoneIds = product.warehouses
                                    if (zoneIds != null && zoneIds.isNotEmpty()) {
                                        val id = product._id
                                        if (id != null) {
                                            // The lookup runs only for a product with a non-empty
                                            // warehouses list and a non-null _id; otherwise the
                                            // placeholder stays.
                                            ecrModel?.stockProvider?.getStockByProductId(id) { stockItem ->
                                                if (stockItem != null && stockItem.isStockTracked == true) {
                                                    stockString = priceFormatter?.getSpannableString(stockItem.amount)?.toString() ?: "${stockItem.amount}"
                                                }
                                            }
                                        }
                                    }
                                    stockString
                                }
                                .onViewUpdate { view, entry, _ ->
                                    var stockString = priceFormatter?.getString(null) ?: "-"
                                    val zoneIds = entry.warehouses
                                    if (zoneIds != null && zoneIds.isNotEmpty()) {
                                        val id = entry._id
                                        if (id != null) {
                                            ecrModel?.stockProvider?.getStockByProductId(id) { stockItem ->
                                                if (stockItem != null && stockItem.isStockTracked == true) {
                                                    stockString = priceFormatter?.getSpannableString(stockItem.amount)?.toString() ?: "${stockItem.amount}"
                                                }
                                            }
                                        }
                                    }
                                    onViewUpdate(view, entry, stockString)
                                }
                )
            }
        }

        // Actions column last, matching the other constructors.
        addColumn(ActionsColumn(this))

        // Edit and Delete are offered only to a signed-in user with the RETURNABLE_PACKAGING
        // permission, checked on each request.
        adapter.setOnSetRowActions { _, _ ->
            if (currentUser == null) {
                listOf()
            } else {
                if (ecrModel?.userService?.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING) == true) {
                    listOf(
                            DataTable.RowAction(context.getString(R.string.button_edit), null) { clickedView, data ->
                                primaryAction?.invoke(clickedView, data)
                            },
                            DataTable.RowAction(context.getString(R.string.button_delete), null) { clickedView, data ->
                                deleteAction?.invoke(clickedView, data)
                            }
                    )
                } else {
                    listOf()
                }
            }
        }
    }

    /**
     * Constructor with a style attribute; it performs the same column and action setup as the
     * other two, so an edit to one needs matching edits in all three.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
                DataTable.Column(this, context.getString(R.string.product_name))
                        .text { "${it.name}" }
                        .sort { ascending -> (this.viewModel as? ReturnablePackagingRowsViewModel)?.sortByName(ascending) }
                        .onViewUpdate { view, entry, _ -> onViewUpdate(view, entry, "${entry.name}") },
                DataTable.Column(this, context.getString(R.string.closed_receipt_line_sum))
                        .text { priceFormatter?.getSpannableString(it.price) ?: "${it.price}" }
                        .onViewUpdate { view, entry, _ ->
                            onViewUpdate(
                                    view,
                                    entry,
                                    priceFormatter?.getSpannableString(entry.price) ?: "${entry.price}"
                            )
                        }
        )

        (this.context?.applicationContext as? Application)?.let { application ->
            if (application.warehouseEnabled) {
                // The stock column depends on warehouseEnabled as read at this point.
                addColumn(
                        DataTable.Column(this, context.getString(R.string.warehouse_product_stock_amount))
                                .text { product ->
                                    var stockString = priceFormatter?.getString(null) ?: "-"
                                    val zoneIds = product.warehouses
                                    if (zoneIds != null && zoneIds.isNotEmpty()) {
                                        val id = product._id
                                        if (id != null) {
                                            // An untracked or missing stock item keeps the
                                            // placeholder text.
                                            ecrModel?.stockProvider?.getStockByProductId(id) { stockItem ->
                                                if (stockItem != null && stockItem.isStockTracked == true) {
                                                    stockString = priceFormatter?.getSpannableString(stockItem.amount)?.toString() ?: "${stockItem.amount}"
                                                }
                                            }
                                        }
                                    }
                                    stockString
                                }
                                .onViewUpdate { view, entry, _ ->
                                    var stockString = priceFormatter?.getString(null) ?: "-"
                                    val zoneIds = entry.warehouses
                                    if (zoneIds != null && zoneIds.isNotEmpty()) {
                                        val id = entry._id
                                        if (id != null) {
                                            ecrModel?.stockProvider?.getStockByProductId(id) { stockItem ->
                                                if (stockItem != null && stockItem.isStockTracked == true) {
                                                    stockString = priceFormatter?.getSpannableString(stockItem.amount)?.toString() ?: "${stockItem.amount}"
                                                }
                                            }
                                        }
                                    }
                                    onViewUpdate(view, entry, stockString)
                                }
                )
            }
        }

        addColumn(ActionsColumn(this))

        // The same action list is built for every row, or an empty one when there is no user or no
        // permission.
        adapter.setOnSetRowActions { _, _ ->
            if (currentUser == null) {
                listOf()
            } else {
                if (ecrModel?.userService?.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING) == true) {
                    listOf(
                            DataTable.RowAction(context.getString(R.string.button_edit), null) { clickedView, data ->
                                primaryAction?.invoke(clickedView, data)
                            },
                            DataTable.RowAction(context.getString(R.string.button_delete), null) { clickedView, data ->
                                deleteAction?.invoke(clickedView, data)
                            }
                    )
                } else {
                    listOf()
                }
            }
        }
    }

    /**
     * Sets the text of TextView cells and picks the colour: black when the warehouse is off or the
     * row is untracked; the no-stock colour when the amount is missing or not above zero; the
     * low-stock colour when it is at or below a set minimum; black otherwise. Views that are not a
     * TextView are left unchanged.
     */
    private fun onViewUpdate(view: View, entry: ProductRowEntity, text: CharSequence) {
        if (view is TextView) {
            view.text = text

            // The application flag is read on every call, not cached.
            val application = this.context?.applicationContext as? Application
            if (application != null && application.warehouseEnabled) {
                // Only an explicit false counts as untracked; a null result falls through to the
                // stock checks.
                if (entry.isStockTracked() == false) {
                    view.setTextColor(Color.BLACK)
                } else {
                    when {
                        // BigDecimal.compareTo returns -1, 0 or 1, so == 1 means strictly greater
                        // than zero. Stock 0 or -2 goes to the no-stock branch, as does a null
                        // amount.
                        entry.getStockAmount() != null && (entry.getStockAmount()!!.compareTo(BigDecimal.ZERO)) == 1 -> {
                            when {
                                // Without a minimum, any positive stock is shown in black.
                                entry.getMinimumStock() != null -> {
                                    // Stock at or below the minimum gets the low-stock colour.
                                    // Stock 5 with minimum 5 gives compareTo 0, so it is low.
                                    // Stock 6 with minimum 5 gives 1, so the text is shown in
                                    // black.
                                    if (entry.getMinimumStock() != null && (entry.getStockAmount() == null || (entry.getStockAmount()!!.compareTo(entry.getMinimumStock()!!)) != 1)) {
                                        view.setTextColor(
                                                ContextCompat.getColor(
                                                        this.context,
                                                        R.color.colorLowStock
                                                )
                                        )
                                    } else {
                                        view.setTextColor(Color.BLACK)
                                    }
                                }
                                else -> {
                                    view.setTextColor(Color.BLACK)
                                }
                            }
                        }
                        else -> {
                            // For example, a tracked row with stock 0 takes colorNoStock even when
                            // its minimum is also 0.
                            view.setTextColor(
                                    ContextCompat.getColor(
                                            this.context,
                                            R.color.colorNoStock
                                    )
                            )
                        }
                    }
                }
            } else {
                // With the warehouse disabled, or an application context that is not Application,
                // every cell is black whatever the stock.
                view.setTextColor(Color.BLACK)
            }
        }
    }
}
