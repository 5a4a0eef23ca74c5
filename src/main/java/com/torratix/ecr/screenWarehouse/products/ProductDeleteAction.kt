/*
 * Deletes the product behind a table row through a ProductProvider built on the fragment's model,
 * then reports the outcome in a snack bar. An error shows the provider's message in the error
 * colour. On success the fragment is notified, its table items are refreshed, and a success
 * message names the product.
 */
package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.product.ProductProvider

internal class ProductDeleteAction(private val rowEntity: ProductRowEntity,
                                  private val fragment: ProductsFragment): ()->Unit {
    override fun invoke() {
        // A row whose id is null is skipped silently, with no delete call and no snack.
        rowEntity._id?.let {
            val provider = ProductProvider(fragment.ecrModel)
            provider.delete(it) { _, error ->
                if (error != null) {
                    // No snack is shown when the fragment has no context when the callback runs.
                    fragment.context?.let {
                        Snack.build(it)
                            .setText("${error.message}")
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .show()
                    }
                } else {
                    fragment.notifyChanges()
                    fragment.refreshDataTableItems(false)
                    if (fragment.context != null) {
                        Snack.build(fragment.context!!)
                            .setText(
                                fragment.getString(
                                    R.string.warehouse_item_deleted,
                                    rowEntity.name
                                )
                            )
                            .setBackgroundColor(Snack.COLOR_SUCCESS)
                            .show()
                    }
                }
            }
        }
    }
}
