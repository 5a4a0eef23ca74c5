/*
 * A data table view that lists warehouse document items with product name, unsigned quantity and
 * an actions column. All three view constructors install the same columns and the same row-action
 * builder. Edit and Delete actions appear on a row only when the document type maps to a
 * permission, the current user holds it, and isEditable is true. Those actions forward to the
 * primaryAction and deleteAction callbacks that the owner sets. Because type is lateinit, it must
 * be assigned before rows are bound. Assigning ecrModel, or invalidating the view, calls reload.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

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

open class WarehouseDocumentItemsDataTable : DataTable<WarehouseDocumentItemEntity> {

    companion object {
        const val TAG = "WarehouseDocumentItemsDataTable"
    }

    /**
     * Called by the Edit row action; while null, tapping Edit does nothing.
     */
    var primaryAction: ((View, WarehouseDocumentItemEntity) -> Unit)? = null
    /**
     * Called by the Delete row action; while null, tapping Delete does nothing.
     */
    var deleteAction: ((View, WarehouseDocumentItemEntity) -> Unit)? = null
    /**
     * Each assignment, including null, runs reload.
     */
    var ecrModel: Model? = null
        set(value) {
            field = value
            reload()
        }
    private fun getCurrentUser(): User? {
        // Yields null when no model is set or the model has no user service.
        return ecrModel?.userService?.currentUser
    }
    var numberFormatter: NumberFormatter? = null
    var dateFormatter: DateFormatter? = null
    /**
     * Read whenever row actions are built, so accessing a row before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var type: WarehouseDocumentType
    /**
     * Checked each time a row's actions are built, so changing it affects rows bound afterwards.
     */
    var isEditable = true

    constructor(context: Context) : super(context) {
        addColumns(
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.incoming_receipt_product_name)).text {
                it.productName ?: ""
            },
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.incoming_receipt_product_amount)).text {
                // The sign is dropped before formatting, so a quantity of -5 and one of 5 both
                // display as 5.
                it.quantity?.abs()?.let { quantity -> numberFormatter?.formatNumberValue(quantity) }.toString()
            },
            ActionsColumn(this)
        )
        adapter.apply {
            setOnSetRowActions { _, receipt ->
                val arrayList = ArrayList<DataTable.RowAction<WarehouseDocumentItemEntity>>()
                // Recomputed for every row, using the current type.
                val permission = AppPermission.matchWarehouseDocumentWithAppPermission(type, false)
                when {
                    // The `!= true` check treats a missing model or user service the same as a
                    // refused permission, so no actions are offered.
                    permission == null || ecrModel?.userService?.currentUserHasPermission(permission) != true -> {}
                    !isEditable -> {}
                    else -> {
                        arrayList.add(RowAction(context.getString(R.string.button_edit), null) { v, item ->
                            primaryAction?.invoke(v, item)
                        })
                        arrayList.add(RowAction(context.getString(R.string.button_delete), null) { v, item ->
                            deleteAction?.invoke(v, item)
                        })
                    }
                }
                // An empty list gives the row no actions.
                arrayList
            }
        }
    }

    /**
     * Same columns and row actions as the single-argument constructor; any change must be repeated
     * in all three constructors.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.incoming_receipt_product_name)).text {
                it.productName ?: ""
            },
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.incoming_receipt_product_amount)).text {
                it.quantity?.abs()?.let { quantity -> numberFormatter?.formatNumberValue(quantity) }.toString()
            },
            ActionsColumn(this)
        )
        adapter.apply {
            setOnSetRowActions { _, receipt ->
                val arrayList = ArrayList<DataTable.RowAction<WarehouseDocumentItemEntity>>()
                val permission = AppPermission.matchWarehouseDocumentWithAppPermission(type, false)
                when {
                    permission == null || ecrModel?.userService?.currentUserHasPermission(permission) != true -> {}
                    !isEditable -> {}
                    else -> {
                        arrayList.add(RowAction(context.getString(R.string.button_edit), null) { v, item ->
                            primaryAction?.invoke(v, item)
                        })
                        arrayList.add(RowAction(context.getString(R.string.button_delete), null) { v, item ->
                            deleteAction?.invoke(v, item)
                        })
                    }
                }
                arrayList
            }
        }
    }

    /**
     * Same setup as the other constructors, with a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.incoming_receipt_product_name)).text {
                it.productName ?: ""
            },
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.incoming_receipt_product_amount)).text {
                it.quantity?.abs()?.let { quantity -> numberFormatter?.formatNumberValue(quantity) }.toString()
            },
            ActionsColumn(this)
        )
        adapter.apply {
            setOnSetRowActions { _, receipt ->
                val arrayList = ArrayList<DataTable.RowAction<WarehouseDocumentItemEntity>>()
                val permission = AppPermission.matchWarehouseDocumentWithAppPermission(type, false)
                when {
                    permission == null || ecrModel?.userService?.currentUserHasPermission(permission) != true -> {}
                    !isEditable -> {}
                    else -> {
                        arrayList.add(RowAction(context.getString(R.string.button_edit), null) { v, item ->
                            primaryAction?.invoke(v, item)
                        })
                        arrayList.add(RowAction(context.getString(R.string.button_delete), null) { v, item ->
                            deleteAction?.invoke(v, item)
                        })
                    }
                }
                arrayList
            }
        }
    }

    private fun reload() {
    }

    override fun invalidate() {
        // Runs before the base invalidate, on every redraw request.
        reload()
        super.invalidate()
    }
}
