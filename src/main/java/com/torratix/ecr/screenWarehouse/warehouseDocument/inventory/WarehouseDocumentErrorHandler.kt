/*
 * Completion for saving the inventory document: null shows the closing dialog. An error re-enables
 * only the save button and shows the message in an error snack above the dialog footer.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.google.android.material.button.MaterialButton

class WarehouseDocumentErrorHandler(
        private val fragment: InventoryDialogFragment)
    : (ECRError?) -> Unit {

    override fun invoke(e: ECRError?) {
        if (e == null) {
            fragment.showClosingDialog()
        } else {
            fragment.view!!.findViewById<MaterialButton>(R.id.saveButton).isEnabled = true
            fragment.context?.let {
                // Passes the dialog's window, or null when the fragment has no dialog.
                Snack.build(it, fragment.dialog?.window)
                        .setText(e.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements().show()
            }
        }
    }

}
