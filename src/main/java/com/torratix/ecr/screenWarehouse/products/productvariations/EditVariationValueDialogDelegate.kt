/*
 * Callback that receives the edited variation pair alongside the pair it replaces.
 */
package com.torratix.ecr.screenWarehouse.products.productvariations

internal interface EditVariationValueDialogDelegate {
    fun onEditVariationValueDialogClosed(oldVariationTypeValue: VariationTypeValue, newVariationTypeValue : VariationTypeValue)
}
