/*
 * Fills the product dialog's stock-tracking controls from a product's stock records, using the
 * first record whose isStockTracked is exactly true.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import android.view.View
import android.widget.CheckBox
import com.torratix.ecr.R
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

internal class EditProductStocksHandler(
    private val fragment: ProductDialogFragment,
) : (List<StockEntity>) -> Unit {
    override fun invoke(stocksList: List<StockEntity>) {
        // A null flag counts as untracked; if no record matches, or the list is empty, the
        // controls keep their current state.
        stocksList.firstOrNull { it.isStockTracked == true }?.let {
            fragment.requireView().findViewById<CheckBox>(R.id.isStockTracked)
                ?.isChecked = true
            fragment.requireView().findViewById<TextInputLayout>(R.id.productMinimumStockLayout)
                ?.visibility = View.VISIBLE
            // A null minimum yields empty text rather than the word null.
            fragment.requireView().findViewById<TextInputEditText>(R.id.productMinimumStock)
                ?.setText(it.minimum?.toString().orEmpty())
        }
    }
}
