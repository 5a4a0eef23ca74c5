/*
 * Shows the items of a warehouse transformation as a table: the source product and its quantity,
 * the target product and its quantity, then a column of row actions. Each row's target item is
 * found through the shared transformationId, first in the list passed to setSecondItems, otherwise
 * by a query through a new WarehouseDocumentItemAdapter. All three constructors build the same
 * columns and the same row-action callback. That callback reads type, ecrModel and isEditable each
 * time it runs, so type must be set before rows are shown.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.transform

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemAdapter
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.User

class TransformDocumentItemDataTable : DataTable<WarehouseDocumentItemEntity> {

    /**
     * Supplies the user service that the row-action callback uses for its permission check;
     * assigning it calls reload.
     */
    var ecrModel: Model? = null
        set(value) {
            field = value
            reload()
        }

    private val currentUser: User?
        get() = ecrModel?.userService?.currentUser
    /**
     * Declared lateinit, so the row-action callback throws UninitializedPropertyAccessException if
     * rows get their actions before this is assigned.
     */
    lateinit var type: WarehouseDocumentType
    var numberFormatter: NumberFormatter? = null
    var dateFormatter: DateFormatter? = null

    /**
     * When non-empty, this is the only place the target columns look for a matching item; null or
     * empty falls back to the adapter query.
     */
    var secondEntityList: List<WarehouseDocumentItemEntity>? = null

    /**
     * Called by the Edit row action with the clicked view and that row's entity.
     */
    var primaryAction: ((view: View, entity: WarehouseDocumentItemEntity) -> Unit)? = null

    var deleteAction: ((view: View, entity: WarehouseDocumentItemEntity) -> Unit)? = null

    /**
     * When false, both Edit and Delete are withheld even from users who have permission.
     */
    var isEditable: Boolean = true

    constructor(context: Context) : super(context) {
        // Quantities go through abs() before formatting, so an item stored with quantity -3 shows
        // as 3 in both quantity columns.
        this.addColumns(
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_from))
                .text { it.productName.orEmpty() },
                Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_quantity))
                .text { "${it.quantity?.abs()?.let { num -> numberFormatter?.formatNumberValue(num) }}" },
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_to))
                .text { this.getTransformationToProduct(it)?.productName.orEmpty() },
                Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_quantity))
                .text { "${getTransformationToProduct(it)?.quantity?.abs()?.let { num -> numberFormatter?.formatNumberValue(num) }}" },
            ActionsColumn<WarehouseDocumentItemEntity>(this)
        )
        // Builds a fresh action list for each row, using the permission that
        // matchWarehouseDocumentWithAppPermission maps from type. If that permission is null or
        // ecrModel is unset, hasViewPermission falls back to false and the row gets no actions.
        adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<WarehouseDocumentItemEntity>>()

            val viewPermission = AppPermission.matchWarehouseDocumentWithAppPermission(type, false)
            val hasViewPermission = viewPermission?.let { ecrModel?.userService?.currentUserHasPermission(it) } ?: false

            // Both must hold: a permitted user with isEditable false gets an empty list, and so
            // does an unpermitted user with isEditable true.
            if (hasViewPermission && isEditable) {
                actions.add(RowAction(context.getString(R.string.button_edit), null) { v, h -> primaryAction?.invoke(v, h) })
                actions.add(
                        RowAction(context.getString(R.string.button_delete), null) { v, h -> deleteAction?.invoke(v, h) })
            }
            actions
        }
    }

    /**
     * Builds the same columns and actions as the single-argument constructor, so a column change
     * must be repeated in all three constructors.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.addColumns(
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_from))
                .text { it.productName.orEmpty() },
                Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_quantity))
                .text { "${it.quantity?.abs()?.let { num -> numberFormatter?.formatNumberValue(num) }}" },
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_to))
                .text { this.getTransformationToProduct(it)?.productName.orEmpty() },
                Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_quantity))
                .text { "${getTransformationToProduct(it)?.quantity?.abs()?.let { num -> numberFormatter?.formatNumberValue(num) }}" },
            ActionsColumn<WarehouseDocumentItemEntity>(this)
        )
        adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<WarehouseDocumentItemEntity>>()

            val viewPermission = AppPermission.matchWarehouseDocumentWithAppPermission(type, false)
            val hasViewPermission = viewPermission?.let { ecrModel?.userService?.currentUserHasPermission(it) } ?: false

            if (hasViewPermission && isEditable) {
                actions.add(RowAction(context.getString(R.string.button_edit), null) { v, h -> primaryAction?.invoke(v, h) })
                actions.add(
                        RowAction(context.getString(R.string.button_delete), null) { v, h -> deleteAction?.invoke(v, h) })
            }
            actions
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.addColumns(
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_from))
                .text { it.productName.orEmpty() },
                Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_quantity))
                .text { "${it.quantity?.abs()?.let { num -> numberFormatter?.formatNumberValue(num) }}" },
            Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_to))
                .text { this.getTransformationToProduct(it)?.productName.orEmpty() },
                Column<WarehouseDocumentItemEntity>(this, context.getString(R.string.transform_quantity))
                .text { "${getTransformationToProduct(it)?.quantity?.abs()?.let { num -> numberFormatter?.formatNumberValue(num) }}" },
            ActionsColumn<WarehouseDocumentItemEntity>(this)
        )
        adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<WarehouseDocumentItemEntity>>()

            val viewPermission = AppPermission.matchWarehouseDocumentWithAppPermission(type, false)
            val hasViewPermission = viewPermission?.let { ecrModel?.userService?.currentUserHasPermission(it) } ?: false

            if (hasViewPermission && isEditable) {
                actions.add(RowAction(context.getString(R.string.button_edit), null) { v, h -> primaryAction?.invoke(v, h) })
                actions.add(
                        RowAction(context.getString(R.string.button_delete), null) { v, h -> deleteAction?.invoke(v, h) })
            }
            actions
        }
    }

    /**
     * Only stores the list; cells already drawn keep their old target values until the rows are
     * bound again.
     */
    fun setSecondItems(list: List<WarehouseDocumentItemEntity>?) {
        secondEntityList = list
    }

    /**
     * Looks up the target item with the same transformationId as the given source item. If the
     * list is non-empty and has no match, this returns null without querying the adapter. A source
     * item with a null transformationId matches the first list item whose transformationId is also
     * null.
     */
    private fun getTransformationToProduct(it: WarehouseDocumentItemEntity): WarehouseDocumentItemEntity? {
        if (!secondEntityList.isNullOrEmpty()) {
            return secondEntityList!!.find { item -> item.transformationId == it.transformationId }
        }

        val transformationID = it.transformationId ?: return null

        // A new adapter query runs each time a target cell is rendered, which is twice per row
        // because two columns call this method. Only the first result is used.
        val second = WarehouseDocumentItemAdapter().findTransformWareHouseDocumentItemByTransformationId(transformationID)?.toList()
        return second?.firstOrNull()
    }

    /**
     * Calls reload before the base class redraws the view.
     */
    override fun invalidate() {
        reload()
        super.invalidate()
    }

    private fun reload() {

    }



    companion object {
        const val TAG = "WarehouseDocumentItemsDataTable"
    }
}
