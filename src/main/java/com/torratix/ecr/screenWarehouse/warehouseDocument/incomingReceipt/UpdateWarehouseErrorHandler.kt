/*
 * Handles the outcome of saving the warehouse document: on success it shows the closing dialog,
 * and on failure it re-enables the save button and posts an error snackbar through a main-thread
 * executor.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.MainThreadExecutor
import com.google.android.material.button.MaterialButton

private class UpdateWarehouseErrorHandler(
    private val fragment: IncomingReceiptDialogFragment
) : (ECRError?) -> Unit {

    override fun invoke(e: ECRError?) {
        if (e == null) {
            fragment.showClosingDialog(true)
            return
        }

        // Turned back on so the save can be attempted again after the failure.
        fragment.requireView().findViewById<MaterialButton>(R.id.saveButton).isEnabled = true
        val executor = MainThreadExecutor()
        val showFailureSnackBarToUser =  Runnable {
            e.let {
                fragment.context?.let { unwrappedContext ->
                    Snack.build(unwrappedContext, fragment.dialog?.window)
                        .setText(it.message.toString()).setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()

                }
            }
        }
        // The snackbar appears only if the fragment still has a context when the runnable runs.
        executor.execute(showFailureSnackBarToUser)
    }
}
