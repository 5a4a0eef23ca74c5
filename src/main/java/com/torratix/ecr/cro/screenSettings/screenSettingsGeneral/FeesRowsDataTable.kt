/*
 * Shows rows as a table with a name column, a fee value column and a per-row actions column, where
 * Edit and Delete appear only for a logged-in user who holds the returnable packaging permission.
 * The host sets priceFormatter, ecrModel and the two action callbacks after construction. These
 * are read when cells render and when row actions are built, so late assignment still takes effect
 * on the next rebuild. Both text columns pass through onViewUpdate, which sets the cell text and
 * colours it by stock state when the application has warehouse enabled.
 */
package com.torratix.ecr.cro.screenSettings.screenSettingsGeneral

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torratix.ecr.Application
import com.torratix.ecr.cro.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.screenWarehouse.products.ProductRowEntity
import com.torratix.ecr.screenWarehouse.returnablepackaging.ReturnablePackagingRowsViewModel
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.User
import java.math.BigDecimal

class FeesRowsDataTable : DataTable<ProductRowEntity> {

    /**
     * When null, fee cells fall back to the plain toString of the row's price instead of a
     * formatted spannable.
     */
    var priceFormatter: PriceFormatter? = null
    var numberFormatter: NumberFormatter? = null
    /**
     * When null, currentUser is null and the permission check fails, so no row gets Edit or Delete
     * actions.
     */
    var ecrModel: Model? = null

    /**
     * Called by the Edit row action with the tapped view and row entity; while null, tapping Edit
     * does nothing.
     */
    private var primaryAction: ((View, ProductCatalogItemEntity) -> Unit)? = null
    /**
     * Called by the Delete row action; while null, tapping Delete does nothing.
     */
    private var deleteAction: ((View, ProductCatalogItemEntity) -> Unit)? = null

    /**
     * Read through ecrModel on every access rather than cached, so it reflects the user logged in
     * at the time of the call.
     */
    val currentUser: User?
        get() = ecrModel?.userService?.currentUser

    fun getPrimaryAction(): ((View, ProductCatalogItemEntity) -> Unit)? {
        return primaryAction
    }

    fun setPrimaryAction(primaryAction: ((View, ProductCatalogItemEntity) -> Unit)?) {
        this.primaryAction = primaryAction
    }

    fun getDeleteAction(): ((View, ProductCatalogItemEntity) -> Unit)? {
        return deleteAction
    }

    fun setDeleteAction(deleteAction: ((View, ProductCatalogItemEntity) -> Unit)?) {
        this.deleteAction = deleteAction
    }

    constructor(context: Context) : super(context) {
        // Sorting by name works only when the table's view model is a
        // ReturnablePackagingRowsViewModel; with any other view model the safe cast yields null
        // and the sort does nothing. The onViewUpdate hooks ignore the string they are handed and
        // rebuild the text from the entity, using the same fallback as the text lambdas.
        addColumns(DataTable.Column(this, context.getString(R.string.product_name))
                .text { it.name.toString() }
                .sort { i -> (this.viewModel as? ReturnablePackagingRowsViewModel)?.sortByName(i) }
                .onViewUpdate { view, entity, string -> onViewUpdate(view, entity, entity.name.toString()) },
                DataTable.Column(this, context.getString(R.string.lbl_fee_value))
                        .text { priceFormatter?.getSpannableString(it.price) ?: it.price.toString() }
                        .onViewUpdate { view, entity, spannableString ->
                            onViewUpdate(view, entity, priceFormatter?.getSpannableString(entity.price) ?: entity.price.toString())
                        }
        )


        // This column displays whatever the row-action provider below returns for each row.
        addColumn(DataTable.ActionsColumn(this))

        val adapter = adapter
        // The provider runs per row and rechecks the user and permission each time, so a
        // permission change shows on the next rebuild. It returns either both actions or an empty
        // list, and it does not use rowIndex or rowId.
        adapter.setOnSetRowActions { rowIndex, rowId ->
            val result = ArrayList<DataTable.RowAction<ProductRowEntity>>()
            val currentUser = currentUser

            if (currentUser != null && ecrModel?.userService?.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING) == true) {
                result.add(DataTable.RowAction(context.getString(R.string.button_edit), null, { view, rowEntity ->
                    primaryAction?.invoke(view, rowEntity)
                }))
                result.add(DataTable.RowAction(context.getString(R.string.button_delete), null, { view, rowEntity ->
                    deleteAction?.invoke(view, rowEntity)
                }))
            }
            result
        }

    }

    /**
     * Builds the same columns and row actions as the single-argument constructor, so any change
     * must be repeated in all three constructors.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        addColumns(DataTable.Column(this, context.getString(R.string.product_name))
                .text { it.name.toString() }
                .sort { i -> (this.viewModel as? ReturnablePackagingRowsViewModel)?.sortByName(i) }
                .onViewUpdate { view, entity, string -> onViewUpdate(view, entity, entity.name.toString()) },
                DataTable.Column(this, context.getString(R.string.lbl_fee_value))
                        .text { priceFormatter?.getSpannableString(it.price) ?: it.price.toString() }
                        .onViewUpdate { view, entity, spannableString ->
                            onViewUpdate(view, entity, priceFormatter?.getSpannableString(entity.price) ?: entity.price.toString())
                        }
        )


        addColumn(DataTable.ActionsColumn(this))

        val adapter = adapter
        adapter.setOnSetRowActions { rowIndex, rowId ->
            val result = ArrayList<DataTable.RowAction<ProductRowEntity>>()
            val currentUser = currentUser

            if (currentUser != null && ecrModel?.userService?.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING) == true) {
                result.add(DataTable.RowAction(context.getString(R.string.button_edit), null, { view, rowEntity ->
                    primaryAction?.invoke(view, rowEntity)
                }))
                result.add(DataTable.RowAction(context.getString(R.string.button_delete), null, { view, rowEntity ->
                    deleteAction?.invoke(view, rowEntity)
                }))
            }
            result
        }

    }

    /**
     * Identical setup again, for inflation with a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        addColumns(DataTable.Column(this, context.getString(R.string.product_name))
                .text { it.name.toString() }
                .sort { i -> (this.viewModel as? ReturnablePackagingRowsViewModel)?.sortByName(i) }
                .onViewUpdate { view, entity, string -> onViewUpdate(view, entity, entity.name.toString()) },
                DataTable.Column(this, context.getString(R.string.lbl_fee_value))
                        .text { priceFormatter?.getSpannableString(it.price) ?: it.price.toString() }
                        .onViewUpdate { view, entity, spannableString ->
                            onViewUpdate(view, entity, priceFormatter?.getSpannableString(entity.price) ?: entity.price.toString())
                        }
        )


        addColumn(DataTable.ActionsColumn(this))

        val adapter = adapter
        adapter.setOnSetRowActions { rowIndex, rowId ->
            val result = ArrayList<DataTable.RowAction<ProductRowEntity>>()
            val currentUser = currentUser

            if (currentUser != null && ecrModel?.userService?.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING) == true) {
                result.add(DataTable.RowAction(context.getString(R.string.button_edit), null, { view, rowEntity ->
                    primaryAction?.invoke(view, rowEntity)
                }))
                result.add(DataTable.RowAction(context.getString(R.string.button_delete), null, { view, rowEntity ->
                    deleteAction?.invoke(view, rowEntity)
                }))
            }
            result
        }

    }


    /**
     * Colours the text by stock state. For example, with tracked stock 5 and minimum 10 the text
     * gets the low-stock colour. Stock 10 with minimum 10 also gets it, because compareTo returns
     * 0. Stock 12 with minimum 10, or any positive stock without a minimum, is black. Stock that
     * is zero, negative or null gets the no-stock colour.
     */
    private fun onViewUpdate(view: View, entity: ProductRowEntity, spannableString: CharSequence) {
        // Views that are not TextViews are left completely untouched, neither text nor colour.
        if (view is TextView) {
            view.text = spannableString
            val app = context.applicationContext
            // With warehouse disabled, or an application context of another type, every cell is
            // black regardless of stock.
            if (app is Application && app.warehouseEnabled) {
                // Comparing to true treats a null tracking flag the same as untracked, which gives
                // black text.
                if (entity.isStockTracked() == true) {
                    if (entity.getStockAmount() != null && entity.getStockAmount()!!.compareTo(BigDecimal.ZERO) == 1) {
                        if (entity.getMinimumStock() != null) {
                            // Stock at or below the minimum (compareTo not greater) gets the
                            // low-stock colour; stock above the minimum is reset to black.
                            if (entity.getMinimumStock() != null &&
                                    (entity.getStockAmount() == null || entity.getStockAmount()!!.compareTo(entity.getMinimumStock()) != 1)) {
                                val color = ContextCompat.getColor(context, R.color.colorLowStock)
                                view.setTextColor(color)
                            } else {
                                view.setTextColor(Color.BLACK)
                            }
                        } else {
                            view.setTextColor(Color.BLACK)
                        }

                    } else {
                        // Reached for tracked rows whose stock is null, zero or negative.
                        val color = ContextCompat.getColor(context, R.color.colorNoStock)
                        view.setTextColor(color)
                    }
                } else {
                    view.setTextColor(Color.BLACK)
                }
            } else {
                view.setTextColor(Color.BLACK)
            }

        }


    }

    companion object {
        /**
         * Holds a different class name from the one it sits in.
         */
        const val TAG = "ReturnablePackagingRowsDataTable"
    }
}
