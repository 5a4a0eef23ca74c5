package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

// Default no-op completion for getTrackedProducts.
internal object EmptyCompletion : () -> Unit {
    /**
     * Used when the caller needs no follow-up after tracked products load.
     */
    override fun invoke() {}
}
