/*
 * Sets the delete confirmation dialog's message depending on whether the row's product is used as
 * an ingredient, naming the product in either text. A null dialog makes the call do nothing.
 */
package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecr.R
import com.torratix.ecr.views.ConfirmDeleteDialog

internal class DeleteConfirmMessage(
    private val confirmDialog: ConfirmDeleteDialog?,
    private val fragment: ProductsFragment,
    private val rowEntity: ProductRowEntity) : (Boolean)->Unit {
    override fun invoke(isAttachedAsIngredient: Boolean) {
        confirmDialog?.setMessage(if (isAttachedAsIngredient) {
            fragment.getString(R.string.confirmation_delete_attached_ingredient, rowEntity.name)
        } else {
            fragment.getString(R.string.confirmation_delete_product_with_argument, rowEntity.name)
        })
    }
}
