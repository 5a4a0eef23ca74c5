/*
 * No-argument callback that reports acceptance by calling the completion with true.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

internal class IngredientUnitChangeAccepted(
    private val completion: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        completion(true)
    }
}
