/*
 * Completion for draft saves: null shows the closing dialog. An error re-enables both the save and
 * draft buttons and shows the error message in an error-colored snack above the dialog footer.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.google.android.material.button.MaterialButton

class WarehouseDocumentDraftErrorHandler(
        private val fragment: InventoryDialogFragment)
    : (ECRError?) -> Unit {

    override fun invoke(e: ECRError?) {
        if (e == null) {
            fragment.showClosingDialog()
        } else {
            fragment.view!!.findViewById<MaterialButton>(R.id.saveButton).isEnabled = true
            fragment.view!!.findViewById<MaterialButton>(R.id.draftButton).isEnabled = true
            // With no context, no snack is shown, but both buttons are still re-enabled.
            fragment.context?.let {
                Snack.build(it, fragment.dialog?.window)
                        .setText(e.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements().show()
            }

        }

    }

}
