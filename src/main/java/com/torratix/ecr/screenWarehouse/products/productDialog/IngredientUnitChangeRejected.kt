/*
 * No-argument callback that reports rejection by calling the completion with false.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

internal class IngredientUnitChangeRejected(
    private val completion: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        completion(false)
    }
}
