/*
 * Shows product groups as a paged table with a name column, a colour swatch column, a parent-group
 * column and a per-row actions column. The rows come from the attached view model. Sorting by name
 * is passed to that view model. Each row's actions are built when the adapter asks for them.
 * Whether a row gets actions depends on its root flag, the current user's permissions held in
 * ecrModel, and the hosting activity. Chosen actions call the primaryAction and deleteAction
 * callbacks that the owner sets.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.ColorField
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.user.AppPermission

class ProductGroupRowsDataTable : DataTable<ProductGroupRowEntity> {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * While this is null every permission check yields null rather than true, so rows get no edit
     * or delete actions.
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var numberFormatter: NumberFormatter? = null

    var primaryAction : ((View, GroupCatalogItemEntity) -> Unit)? = null
    var deleteAction : ((View, ProductGroupRowEntity) -> Unit)? = null

    init {
        // The name column's sort casts viewModel, so a ProductGroupRowsViewModel must be attached
        // before the user sorts.
        addColumns(
            Column<ProductGroupRowEntity>(this, context.getString(R.string.product_group_name))
                .text { row -> "${getGroupName(row)}" }
                .sort { dir -> (viewModel as ProductGroupRowsViewModel).sortByName(dir) },
            Column<ProductGroupRowEntity>(this, context.getString(R.string.product_group_color))
                .view{ ColorField.createActionIconView(context) }
                .onViewUpdate { v, item, _ -> ColorField.updateColorView(context, v, item.hexColorCode) },
            Column<ProductGroupRowEntity>(this, context.getString(R.string.new_parent_group))
                .text { row -> "${getParentGroupName(row)}" },
            ActionsColumn(this)
        )
        adapter.setOnSetRowActions { _, product ->
            arrayListOf<RowAction<ProductGroupRowEntity>>().apply {
                // A null isRoot counts as not root, so such rows can still receive actions.
                if (product.isRoot != true) {
                    // Allow only edit/delete non-default rows
                    if (ecrModel?.userService?.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT_GROUP) == true) {
                        // The edit action hands the row to primaryAction; a ProductGroupRowEntity
                        // is passed wherever a GroupCatalogItemEntity is expected.
                        add(
                            RowAction(
                                context.getString(R.string.button_edit),
                                null
                            ) { viewEdit: View, entity: ProductGroupRowEntity ->
                                primaryAction?.invoke(viewEdit, entity)
                            }
                        )
                    }
                    // When the context is not a MainActivity, the canUseEcr gate is skipped and
                    // only the permission and parent checks apply.
                    val mainActivity = context as? MainActivity
                    // Delete needs all three conditions. A non-root row with no parent group may
                    // show Edit but never Delete.
                    if ((mainActivity == null || mainActivity.canUseEcr())
                        && ecrModel?.userService?.currentUserHasPermission(
                            AppPermission.DELETE_PRODUCT_GROUP
                        ) == true
                        && product.parentGroup != null // Allow deleting only non-root rows
                    ) {
                        add(
                            RowAction(
                                context.getString(R.string.button_delete),
                                null
                            ) { viewDelete: View, entity: ProductGroupRowEntity ->
                                deleteAction?.invoke(viewDelete, entity)
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * A root group shows "-" instead of its name, for example in the parent column of its direct
     * children.
     */
    internal fun getGroupName(entity: GroupCatalogItemEntity) =
        if (entity.isRoot == true) "-" else entity.name

    /**
     * A null parent yields NO_PARENT_GROUP. A parent that is the root yields "-".
     */
    internal fun getParentGroupName(entity: ProductGroupRowEntity) =
        entity.parentGroup?.let { getGroupName(it) }
            ?: NO_PARENT_GROUP

    companion object {
        const val TAG = "ProductGroupRowsDataTable"
        const val NO_PARENT_GROUP = " - - - "
    }
}
