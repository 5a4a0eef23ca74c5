/*
 * Reacts to a catalog item's variations when the picker runs in tablet layout. With no variations
 * it shows a warning snack. Otherwise it shows a dialog for choosing among the variations, with
 * the parent item passed alongside and the picker fragment as its target.
 */
package com.torratix.ecr.cro.screenCashRegister.productPicker

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenCashRegister.VariationsPickerDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

private class TabletVariationsLambda(
    private val fragment: ProductPickerFragmentCro,
    private val item: CatalogItemEntity,
    private val fragmentManager: FragmentManager
) : (List<ProductCatalogItemEntity>) -> Unit {

    override fun invoke(variations: List<ProductCatalogItemEntity>) {
        // The snack needs a context, so nothing is shown if the fragment has none.
        if (variations.isEmpty()) {
            fragment.context?.let {
                Snack.build(it)
                    .setText(it.getString(R.string.product_variation_error_no_variations))
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .show()
            }
        } else {
            VariationsPickerDialog().apply {
                arguments = Bundle().apply {
                    // Copying into an ArrayList gives the Bundle a Serializable list.
                    putSerializable("ArgumentVariations", ArrayList(variations))
                    putSerializable("ArgumentParentProduct", item)
                }
                // With this target and request code 0, the dialog can return the chosen variation
                // to the fragment.
                setTargetFragment(fragment, 0)
            }.show(
                fragmentManager,
                "ProductPickerFragmentCroVariationsPickerDialog"
            )
        }
    }
}
