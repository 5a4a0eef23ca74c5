package com.torratix.ecr.screenWarehouse.products.productDialog

/**
 * Initializes product classification adapters and spinner.
 */
internal fun ProductDialogFragment.initProductClassificationAdapters() {
    // The adapter is created first so the spinner has data to bind when it is initialised.
    createProductClassificationAdapter()
    initProductClassificationSpinner()
}
