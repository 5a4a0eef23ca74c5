/*
 * Reacts to the outcome of creating a draft: with no error the fragment's closing dialog is shown;
 * otherwise the save button is enabled again and the error message appears in an error-coloured
 * snack placed above the dialog's footer.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.google.android.material.button.MaterialButton

internal class DraftCreatedErrorHandler(
    private val fragment: InventoryDialogFragment,
) : (ECRError?) -> Unit {

    override fun invoke(error: ECRError?) {
        when (error) {
            null -> fragment.showClosingDialog()
            else -> {
                fragment.view!!.findViewById<MaterialButton>(R.id.saveButton)
                    .isEnabled = true
                // Without a context no snack is shown, though the button is still re-enabled.
                fragment.context?.let {
                    Snack.build(it, fragment.dialog?.window)
                        .setText(error.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
            }
        }
    }
}
