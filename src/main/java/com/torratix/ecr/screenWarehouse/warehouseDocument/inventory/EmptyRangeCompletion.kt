package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

// Default no-op completion for getTrackedProductsInRange.
internal object EmptyRangeCompletion : () -> Unit {
    /**
     * Used when the caller needs no follow-up after range quantities load.
     */
    override fun invoke() {}
}
