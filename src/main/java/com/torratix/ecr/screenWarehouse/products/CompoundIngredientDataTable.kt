/*
 * Shows the ingredients of a compound product as a table with three columns: product name,
 * quantity with unit symbol, and an actions column. Quantities are not stored on the entities. The
 * quantity column looks up each row's _id in the ingredients map, and the unit symbol comes from
 * the measuring-unit config reached through ecrModel. Edit and delete taps go to the primaryAction
 * and deleteAction callbacks, which the owner assigns after construction.
 */
package com.torratix.ecr.screenWarehouse.products

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.math.BigDecimal
import java.util.HashMap

class CompoundIngredientDataTable : DataTable<ProductCatalogItemEntity> {

    companion object {
        const val TAG = "CompoundProductsDataTable"
    }

    /**
     * Each constructor builds the same columns and row actions after its super call. The column
     * lambdas run when rows render, so ingredients, ecrModel and the callbacks can be assigned
     * later, as long as that happens before rows are shown.
     */
    constructor(context: Context) : super(context) {
        addColumns(
                Column<ProductCatalogItemEntity>(this, context.getString(R.string.product))
                        .text { it.name.toString() },
                Column<ProductCatalogItemEntity>(this, context.getString(R.string.quantity))
                        .text {
                            // An _id missing from ingredients renders as the text null, so with
                            // unit kg the cell reads "null kg". A missing unit leaves a trailing
                            // space after the quantity.
                            val symbol = getMeasuringUnitSymbol(it.measuringUnitId)
                            "${ingredients[it._id]} $symbol"
                        },
                ActionsColumn<ProductCatalogItemEntity>(this)
        )

        // Both arguments are ignored, and a new list is built on each call: edit first, then
        // delete. Because of the safe calls, a tap does nothing while the matching callback is
        // null.
        adapter.setOnSetRowActions { _, _ ->
            mutableListOf<RowAction<ProductCatalogItemEntity>>().also {
                it.add(RowAction(context.getString(R.string.button_edit)) { view, data ->
                    primaryAction?.invoke(view, data)
                })
                it.add(RowAction(context.getString(R.string.button_delete)) { view, data ->
                    deleteAction?.invoke(view, data)
                })
            }
        }
    }

    /**
     * Same setup as the single-argument constructor; this is the signature Android uses when
     * inflating from layout XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
                Column<ProductCatalogItemEntity>(this, context.getString(R.string.product))
                        .text { it.name.toString() },
                Column<ProductCatalogItemEntity>(this, context.getString(R.string.quantity))
                        .text {
                            val symbol = getMeasuringUnitSymbol(it.measuringUnitId)
                            "${ingredients[it._id]} $symbol"
                        },
                ActionsColumn<ProductCatalogItemEntity>(this)
        )

        adapter.setOnSetRowActions { _, _ ->
            mutableListOf<RowAction<ProductCatalogItemEntity>>().also {
                it.add(RowAction(context.getString(R.string.button_edit)) { view, data ->
                    primaryAction?.invoke(view, data)
                })
                it.add(RowAction(context.getString(R.string.button_delete)) { view, data ->
                    deleteAction?.invoke(view, data)
                })
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
                Column<ProductCatalogItemEntity>(this, context.getString(R.string.product))
                        .text { it.name.toString() },
                Column<ProductCatalogItemEntity>(this, context.getString(R.string.quantity))
                        .text {
                            val symbol = getMeasuringUnitSymbol(it.measuringUnitId)
                            "${ingredients[it._id]} $symbol"
                        },
                ActionsColumn<ProductCatalogItemEntity>(this)
        )

        adapter.setOnSetRowActions { _, _ ->
            mutableListOf<RowAction<ProductCatalogItemEntity>>().also {
                it.add(RowAction(context.getString(R.string.button_edit)) { view, data ->
                    primaryAction?.invoke(view, data)
                })
                it.add(RowAction(context.getString(R.string.button_delete)) { view, data ->
                    deleteAction?.invoke(view, data)
                })
            }
        }
    }

    /**
     * Maps each ingredient's entity id to its quantity. Nothing in this class refreshes the rows
     * when the map is reassigned.
     */
    var ingredients: HashMap<EntityId, BigDecimal> = hashMapOf()

    /**
     * Both callbacks receive the tapped view and that row's entity, which is typed as nullable.
     */
    var primaryAction: ((view: View, data: ProductCatalogItemEntity?) -> Unit)? = null
    var deleteAction: ((view: View, data: ProductCatalogItemEntity?) -> Unit)? = null

    // Empty when the unit or any part of the config is missing
    fun getMeasuringUnitSymbol(id: String?): String {
        // A null id is still looked up, as an empty string.
        return ecrModel?.configService?.config?.measuringUnit?.getMeasuringUnit(id ?: "")?.symbol ?: ""
    }

    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
}
