/*
 * Shows warehouses in a DataTable with a name column and an actions column. All three constructors
 * build the same columns and the same row-action callback. That callback offers edit and delete
 * only when a current user exists, holds WRITE_WAREHOUSE and the row is not the default warehouse.
 * Those actions forward to the editAction and deleteAction handlers set by the host. Assigning
 * ecrModel, and every invalidate(), refreshes the cached warehouse list and default warehouse from
 * the model's warehouseProvider.
 */
package com.torratix.ecr.screenWarehouse.warehouse

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity
import com.torratix.ecrmodel.user.User

class WarehousesDataTable : DataTable<WarehouseEntity> {

    companion object {
        const val TAG = "WarehousesDataTable"
    }

    /**
     * The property's own setter would have the same JVM signature as setEditAction, so JvmName
     * renames it; the explicit setter gives Java callers a method that takes a non-null lambda.
     */
    @set:JvmName("assignEditAction") var editAction: ((View, WarehouseEntity) -> Unit)? = null

    fun setEditAction(value: ((View, WarehouseEntity) -> Unit)) { editAction = value }
    @set:JvmName("assignDeleteAction") var deleteAction: ((View, WarehouseEntity) -> Unit)? = null
    fun setDeleteAction(value: ((View, WarehouseEntity) -> Unit)) { deleteAction = value }

    private var allWarehouses: List<WarehouseEntity> = listOf()
    private var defaultWarehouse: WarehouseEntity? = null

    /**
     * Assigning the model runs reload. With null, allWarehouses keeps its previous contents while
     * defaultWarehouse becomes null.
     */
    var ecrModel: Model? = null
        @JvmName("assignEcrModel") set(value) {
            field = value
            reload()
        }
    fun setEcrModel(value: Model) { ecrModel = value }

    /**
     * Returns null when there is no model, no user service or no current user; rows then get no
     * actions.
     */
    internal fun getCurrentUser(): User? {
        return ecrModel?.userService?.getCurrentUser()
    }

    private val innerMarginInPixels: Int
        get() = context.resources.getDimensionPixelSize(R.dimen.inner_margin)
    private val standardMarginInPixels: Int
        get() = context.resources.getDimensionPixelSize(R.dimen.standard_margin)

    constructor(context: Context) : super(context) {
        addColumns(
                Column<WarehouseEntity>(this, context.getString(R.string.warehouse_warehouses_name)).text {
                    // The default warehouse shows the localized default label instead of its name.
                    // The elvis binds only to it.name, so a non-default warehouse with a null name
                    // shows "-".
                    if (it.default == true) context.getString(R.string.default_warehouse) ?: "-" else it.name ?: "-"
                },
                ActionsColumn(this)
        )
        // Runs per row and starts from an empty list. The list stays empty unless the user, model
        // and user service are all present and the permission and non-default checks both pass.
        adapter.setOnSetRowActions { _, warehouse ->
            val result = mutableListOf<RowAction<WarehouseEntity>>()
            getCurrentUser()?.also { user ->
                ecrModel?.let {
                    it.userService?.also { userService ->

                        if (userService.userHasPermission(user, "WRITE_WAREHOUSE")
                                && warehouse.default != true) {

                            // The handler is read when the action fires, so a handler assigned
                            // after construction still takes effect; with no handler set, the
                            // action does nothing.
                            result.add(RowAction(context.getString(R.string.button_edit), null, action = { view, o ->
                                editAction?.invoke(view, o)
                            }))
                            result.add(RowAction(context.getString(R.string.button_delete), null, action = { view, o ->
                                deleteAction?.invoke(view, o)
                            }))
                        }
                    }
                }
            }
            result
        }
    }

    /**
     * Same columns and row actions as the single-argument constructor; this is the signature the
     * layout inflater calls.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
                Column<WarehouseEntity>(this, context.getString(R.string.warehouse_warehouses_name)).text {
                    if (it.default == true) context.getString(R.string.default_warehouse) ?: "-" else it.name ?: "-"
                },
                ActionsColumn(this)
        )
        adapter.setOnSetRowActions { _, warehouse ->
            val result = mutableListOf<RowAction<WarehouseEntity>>()
            getCurrentUser()?.also { user ->
                ecrModel?.let {
                    it.userService?.also { userService ->
                        if (userService.userHasPermission(user, "WRITE_WAREHOUSE")
                                && warehouse.default != true) {

                            result.add(RowAction(context.getString(R.string.button_edit), null, action = { view, o ->
                                editAction?.invoke(view, o)
                            }))
                            result.add(RowAction(context.getString(R.string.button_delete), null, action = { view, o ->
                                deleteAction?.invoke(view, o)
                            }))
                        }
                    }
                }
            }
            result
        }
    }

    /**
     * Same setup again, for inflation with a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
                Column<WarehouseEntity>(this, context.getString(R.string.warehouse_warehouses_name)).text {
                    if (it.default == true) context.getString(R.string.default_warehouse) ?: "-" else it.name ?: "-"
                },
                ActionsColumn(this)
        )
        adapter.setOnSetRowActions { _, warehouse ->
            val result = mutableListOf<RowAction<WarehouseEntity>>()
            getCurrentUser()?.also { user ->
                ecrModel?.let {
                    it.userService?.also { userService ->
                        if (userService.userHasPermission(user, "WRITE_WAREHOUSE")
                                && warehouse.default != true) {

                            result.add(RowAction(context.getString(R.string.button_edit), null, action = { view, o ->
                                editAction?.invoke(view, o)
                            }))
                            result.add(RowAction(context.getString(R.string.button_delete), null, action = { view, o ->
                                deleteAction?.invoke(view, o)
                            }))
                        }
                    }
                }
            }
            result
        }
    }

    private fun reload() {
        // getAll delivers its result through a callback, so allWarehouses changes only when that
        // callback runs, while the default warehouse is read directly.
        ecrModel?.warehouseProvider?.getAll { allWarehouses = it }
        defaultWarehouse = ecrModel?.warehouseProvider?.getDefaultWarehouseOrNull()
    }

    /**
     * The caches are refreshed first, and only then is the redraw requested, so the next draw can
     * use the reloaded data.
     */
    override fun invalidate() {
        reload()
        super.invalidate()
    }

}
