package com.torratix.ecr.screenWarehouse.products.productDialog

/**
 * Initializes VAT and measuring unit adapters.
 */
internal fun ProductDialogFragment.initVatAndMeasuringUnitAdapters() {
    // The VAT adapter is created before the measuring unit adapter.
    createVatAdapter()
    createMeasuringUnitAdapter()
}
