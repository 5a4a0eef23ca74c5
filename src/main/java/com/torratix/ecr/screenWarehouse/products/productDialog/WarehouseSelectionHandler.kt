/*
 * Selects a fetched warehouse in the product dialog's warehouse spinner when the lookup succeeded.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import com.torratix.ecr.R
import com.torratix.ecr.views.WarehousesSpinner
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity

internal class WarehouseSelectionHandler(
    private val fragment: ProductDialogFragment,
) : (WarehouseEntity?, ECRError?) -> Unit {
    override fun invoke(warehouse: WarehouseEntity?, error: ECRError?) {
        // Both a null error and a non-null warehouse are required; otherwise the spinner is left
        // unchanged.
        if (error == null && warehouse != null) {
            fragment.requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)
                ?.selectWarehouse(warehouse)
        }
    }
}
