/*
 * Forces the fragment's products table to redraw; requireView throws if the fragment currently has
 * no view.
 */
package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecr.R

internal fun ProductsFragment.invalidateProductsTable() {
    requireView().run {
        findViewById<ProductRowsDataTable>(R.id.dataTableProducts).invalidate()
    }
}
