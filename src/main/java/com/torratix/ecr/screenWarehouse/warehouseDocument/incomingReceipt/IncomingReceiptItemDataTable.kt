/*
 * Shows the items of an incoming receipt as a table with five data columns and an actions column,
 * and offers Edit and Delete on a row only when the current user may change the document. Each of
 * the three view constructors registers the same columns and the same row-action callback, so the
 * table is set up the same way whether it is built in code or inflated from a layout. Cell text
 * comes from the model and formatter held in the public properties. Selling price and margin are
 * replaced by a dash for products whose price is volatile. Row actions pass the tapped view and
 * item to callbacks assigned by the host, and type must be assigned before any row actions are
 * built.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.User

/**
 * Table of incoming receipt items with edit and delete row actions
 * for users permitted to change the document.
 */
class IncomingReceiptItemDataTable : DataTable<WarehouseDocumentItemEntity> {

    companion object {
        const val TAG = "IncomingReceiptItemDataTable"
    }

    /**
     * Used both to look up products for the volatile-price check and to check the user's
     * permission; while it is null, no product counts as volatile and no row gets actions.
     */
    var ecrModel: Model? = null
    var dateFormatter: DateFormatter? = null
    /**
     * While this is null, every numeric cell skips formatting.
     */
    var numberFormatter: NumberFormatter? = null

    /**
     * Runs when Edit is chosen on a row, with the action's view and that row's item; if it is
     * unset, choosing Edit does nothing.
     */
    var primaryAction: ((View, WarehouseDocumentItemEntity) -> Unit)? = null
    /**
     * Runs when Delete is chosen on a row; if it is unset, choosing Delete does nothing.
     */
    var deleteAction: ((View, WarehouseDocumentItemEntity) -> Unit)? = null

    private var canEdit: Boolean = true

    private val currentUser: User?
        get() = ecrModel?.userService?.currentUser

    /**
     * Read in every row-action build to find the required permission, so it must be assigned
     * before rows are built or the lateinit access throws.
     */
    lateinit var type: WarehouseDocumentType

    /**
     * Starts out true; setting it to false removes Edit and Delete from row actions built after
     * the change.
     */
    var isEditable: Boolean
        set(value) {
            canEdit = value
        }
        get() = canEdit

    /**
     * Only columns added here are shown; the lambdas read ecrModel and numberFormatter when a cell
     * is drawn, not when the constructor runs, so those properties may be set later.
     */
    constructor(context: Context) : super(context) {
        addColumns(
                DataTable.Column(this, context.getString(R.string.incoming_receipt_product_name))
                        .text { it.productName ?: "" },

                DataTable.Column(this, context.getString(R.string.incoming_receipt_product_amount))
                        .text { it.quantity?.let { numberFormatter?.formatNumberValue(it) }.toString() },

                DataTable.Column(this, context.getString(R.string.incoming_receipt_buying_price))
                        .text { it.grossCostPrice?.let { numberFormatter?.formatNumberValue(it) }.toString() },

                DataTable.Column(this, context.getString(R.string.incoming_receipt_selling_price))
                        .text {
                            // For a volatile-price product, a dash stands in for the stored
                            // selling price.
                            if (isVolatileProduct(it)) "–"
                            else it.grossSellingPrice?.let { numberFormatter?.formatNumberValue(it) }.toString()
                        },

                DataTable.Column(this, context.getString(R.string.product_margin))
                        .text {
                            // Margin is hidden the same way, because it depends on the selling
                            // price.
                            if (isVolatileProduct(it)) "–"
                            else it.marginPercentage?.let { numberFormatter?.formatNumberValue(it) }.toString()
                        },

                // ACTIONS COLUMN
                DataTable.ActionsColumn(this)
        )

        // The list built here is what the actions column shows for a row; an empty list gives that
        // row no actions.
        adapter.setOnSetRowActions { _, incomingReceipt ->
            mutableListOf<DataTable.RowAction<WarehouseDocumentItemEntity>>().apply {
                // The false argument is passed through unchanged; a null result means no
                // permission applies, and then the row gets no actions.
                val requiredPermission = AppPermission.matchWarehouseDocumentWithAppPermission(type, false)

                // All three conditions must hold. For example, a user with the permission still
                // gets no actions while isEditable is false.
                if (requiredPermission != null && ecrModel?.userService?.currentUserHasPermission(requiredPermission) == true && isEditable) {
                    // The handler ignores the row captured above and uses the item it is given.
                    add(DataTable.RowAction(context.getString(R.string.button_edit), null) { action, it ->
                        primaryAction?.invoke(action, it)
                    })

                    add(DataTable.RowAction(context.getString(R.string.button_delete), null) { action, it ->
                        deleteAction?.invoke(action, it)
                    })
                }
            }
        }
    }

    /**
     * True only when the item has a productId, the model finds that product, and the product's
     * isVolatilePrice is true. A missing id, model or product yields false.
     */
    private fun isVolatileProduct(entity: WarehouseDocumentItemEntity): Boolean {
        return entity.productId?.let {
            ecrModel?.productProvider?.getProductById(it)?.isVolatilePrice
        } ?: false
    }

    /**
     * Layout-inflation constructor that repeats the same columns and row-action rules as the
     * code-only constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
                DataTable.Column(this, context.getString(R.string.incoming_receipt_product_name))
                        .text { it.productName ?: "" },

                DataTable.Column(this, context.getString(R.string.incoming_receipt_product_amount))
                        .text { it.quantity?.let { numberFormatter?.formatNumberValue(it) }.toString() },

                DataTable.Column(this, context.getString(R.string.incoming_receipt_buying_price))
                        .text { it.grossCostPrice?.let { numberFormatter?.formatNumberValue(it) }.toString() },

                DataTable.Column(this, context.getString(R.string.incoming_receipt_selling_price))
                        .text {
                            if (isVolatileProduct(it)) "–"
                            else it.grossSellingPrice?.let { numberFormatter?.formatNumberValue(it) }.toString()
                        },

                DataTable.Column(this, context.getString(R.string.product_margin))
                        .text {
                            if (isVolatileProduct(it)) "–"
                            else it.marginPercentage?.let { numberFormatter?.formatNumberValue(it) }.toString()
                        },

                // ACTIONS COLUMN
                DataTable.ActionsColumn(this)
        )

        // Same permission and isEditable check as in the code-only constructor.
        adapter.setOnSetRowActions { _, incomingReceipt ->
            mutableListOf<DataTable.RowAction<WarehouseDocumentItemEntity>>().apply {
                val requiredPermission = AppPermission.matchWarehouseDocumentWithAppPermission(type, false)

                if (requiredPermission != null && ecrModel?.userService?.currentUserHasPermission(requiredPermission) == true && isEditable) {
                    add(DataTable.RowAction(context.getString(R.string.button_edit), null) { action, it ->
                        primaryAction?.invoke(action, it)
                    })

                    add(DataTable.RowAction(context.getString(R.string.button_delete), null) { action, it ->
                        deleteAction?.invoke(action, it)
                    })
                }
            }
        }
    }

    /**
     * Constructor with a style attribute that repeats the same setup, so a change to the columns
     * or actions has to be made in all three constructors.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
                DataTable.Column(this, context.getString(R.string.incoming_receipt_product_name))
                        .text { it.productName ?: "" },

                DataTable.Column(this, context.getString(R.string.incoming_receipt_product_amount))
                        .text { it.quantity?.let { numberFormatter?.formatNumberValue(it) }.toString() },

                DataTable.Column(this, context.getString(R.string.incoming_receipt_buying_price))
                        .text { it.grossCostPrice?.let { numberFormatter?.formatNumberValue(it) }.toString() },

                DataTable.Column(this, context.getString(R.string.incoming_receipt_selling_price))
                        .text {
                            if (isVolatileProduct(it)) "–"
                            else it.grossSellingPrice?.let { numberFormatter?.formatNumberValue(it) }.toString()
                        },

                DataTable.Column(this, context.getString(R.string.product_margin))
                        .text {
                            if (isVolatileProduct(it)) "–"
                            else it.marginPercentage?.let { numberFormatter?.formatNumberValue(it) }.toString()
                        },

                // ACTIONS COLUMN
                DataTable.ActionsColumn(this)
        )

        adapter.setOnSetRowActions { _, incomingReceipt ->
            mutableListOf<DataTable.RowAction<WarehouseDocumentItemEntity>>().apply {
                val requiredPermission = AppPermission.matchWarehouseDocumentWithAppPermission(type, false)

                if (requiredPermission != null && ecrModel?.userService?.currentUserHasPermission(requiredPermission) == true && isEditable) {
                    add(DataTable.RowAction(context.getString(R.string.button_edit), null) { action, it ->
                        primaryAction?.invoke(action, it)
                    })

                    add(DataTable.RowAction(context.getString(R.string.button_delete), null) { action, it ->
                        deleteAction?.invoke(action, it)
                    })
                }
            }
        }
    }
}
