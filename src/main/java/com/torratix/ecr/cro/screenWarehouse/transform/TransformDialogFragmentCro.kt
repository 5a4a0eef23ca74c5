/*
 * Blocks saving a transform document in training mode, showing a warning snack over the dialog
 * window instead; outside training mode, the base dialog saves as usual.
 */
package com.torratix.ecr.cro.screenWarehouse.transform

import com.torratix.ecr.cro.R
import com.torratix.ecr.screenWarehouse.warehouseDocument.transform.TransformDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity

class TransformDialogFragmentCro(
    warehouseDocumentEntity: WarehouseDocumentEntity? = null,
    isEditable: Boolean = true
) : TransformDialogFragment(warehouseDocumentEntity, isEditable) {

    override fun isInTrainingMode(): Boolean = ecrModel.settingsProvider.trainingMode

    override fun saveDocument() {
        if (isInTrainingMode()) {
            // If the fragment is detached, context is null, so nothing is shown and nothing is
            // saved.
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(it.getString(R.string.operation_not_permitted_while_in_test_mode))
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .setAboveDialogFooterElements()
                    .show()
            }
        } else {
            super.saveDocument()
        }
    }
}
