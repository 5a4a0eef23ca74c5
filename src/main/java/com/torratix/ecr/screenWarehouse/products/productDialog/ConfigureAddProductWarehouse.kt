/*
 * Preselects a given warehouse in the product dialog's warehouse spinner and, when a selection
 * results, turns on stock tracking for the new product.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import android.view.View
import android.widget.CheckBox
import com.torratix.ecr.R
import com.torratix.ecr.views.WarehousesSpinner
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity
import com.google.android.material.textfield.TextInputLayout

internal class ConfigureAddProductWarehouse(
    private val fragment: ProductDialogFragment,
    private val entity: WarehouseEntity,
) : () -> Unit {
    override fun invoke() {
        // The selection is read back afterwards rather than assumed; if the spinner view is
        // missing, the check below is false and the tracking step is skipped.
        fragment.requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)
            ?.selectWarehouse(
                entity
            )

        // enable tracking the new product if warehouse is selected
        if (fragment.requireView()
                .findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.selectedWarehouse != null) {
            fragment.requireView().findViewById<CheckBox>(R.id.isStockTracked)
                ?.isChecked = true
            // The minimum-stock field is shown together with the checked box so both reflect the
            // tracked state.
            fragment.requireView().findViewById<TextInputLayout>(R.id.productMinimumStockLayout)
                ?.visibility = View.VISIBLE
        }
    }
}
