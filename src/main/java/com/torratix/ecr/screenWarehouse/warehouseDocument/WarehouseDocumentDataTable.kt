/*
 * Shows warehouse documents in a data table and decides, per row, which action buttons appear.
 * Each constructor registers rowActions with the adapter, which then asks it for every row's
 * actions. Callers set type, ecrModel and the action callbacks. type must be set before rows are
 * bound, because reading an unset lateinit property throws. Buttons come in the order view, edit,
 * delete, print, and each appears only when its callback is set.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.User

class WarehouseDocumentDataTable : DataTable<WarehouseDocumentEntity> {

    /**
     * Selects which permission the edit and delete buttons require, through
     * matchWarehouseDocumentWithAppPermission.
     */
    lateinit var type: WarehouseDocumentType

    /**
     * Fallback for finding the MainActivity when the view's own context is not one.
     */
    var contextLocal: Context? = null

    /**
     * Label for the edit button; when null, the standard edit string is used.
     */
    var primaryActionName: String? = null
    var primaryAction: ((View, WarehouseDocumentEntity) -> Unit)? = null
    var printAction: ((View, WarehouseDocumentEntity) -> Unit)? = null
    var deleteAction: ((View, WarehouseDocumentEntity) -> Unit)? = null
    var viewAction: ((View, WarehouseDocumentEntity) -> Unit)? = null

    var numberFormatter: NumberFormatter? = null
    var dateFormatter: DateFormatter? = null

    var ecrModel: Model? = null
        set(value) {
            field = value
            reload()
        }

    constructor(context: Context) : super(context) {
        adapter.setOnSetRowActions { _, item -> rowActions(item) }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        adapter.setOnSetRowActions { _, item -> rowActions(item) }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        adapter.setOnSetRowActions { _, item -> rowActions(item) }
    }

    override fun invalidate() {
        reload()
        super.invalidate()
    }

    private fun reload() {

    }

    private val currentUser: User?
        get() = ecrModel?.userService?.currentUser

    private fun rowActions(item: WarehouseDocumentEntity): List<DataTable.RowAction<WarehouseDocumentEntity>> {
        val arr = arrayListOf<DataTable.RowAction<WarehouseDocumentEntity>>()

        viewAction?.let { action ->
            arr.add(
                    DataTable.RowAction(context.getString(R.string.button_view), null, action)
            )
        }

        // Tries the view's context first, then contextLocal. If neither is a MainActivity, edit
        // and delete are not gated by canUseEcr.
        var mainActivity : MainActivity? = context as? MainActivity
        mainActivity = mainActivity ?: contextLocal as? MainActivity


        // Edit and delete need this gate plus a permission. The mapping is called with false for
        // edit and true for delete. A null mapping, or a permission result that is not true, hides
        // that button. For example, a user holding only the edit permission sees view, edit and
        // print.
        if (mainActivity === null // if context is not main activity
                || mainActivity.canUseEcr()) {

            ///// BUTTON EDIT
            AppPermission.matchWarehouseDocumentWithAppPermission(type, false)?.let { permission ->
                if (ecrModel?.userService?.currentUserHasPermission(permission) == true) {
                    primaryAction?.let { action ->
                        arr.add(
                                DataTable.RowAction(primaryActionName ?: context.getString(R.string.button_edit), null, action)
                        )
                    }
                }
            }

            ///// BUTTON DELETE
            AppPermission.matchWarehouseDocumentWithAppPermission(type, true)?.let { permission ->
                if (ecrModel?.userService?.currentUserHasPermission(permission) == true) {
                    deleteAction?.let { action ->
                        arr.add(
                            DataTable.RowAction(context.getString(R.string.button_delete), null, action)
                        )
                    }
                }
            }
        }

        // Added outside the gate, so print appears whenever printAction is set, regardless of
        // canUseEcr or permissions.
        printAction?.let { action ->
            arr.add(
                    DataTable.RowAction(context.getString(R.string.btn_print), null, action)
            )
        }

        return arr
    }

    companion object {
        const val TAG = "WarehouseDocumentDataTable"
    }
}
