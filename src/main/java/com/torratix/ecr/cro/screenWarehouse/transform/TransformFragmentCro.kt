/*
 * Opens the training-mode-aware transform dialog and refuses deletions in training mode with a
 * warning snack, leaving all other cases to the base fragment.
 */
package com.torratix.ecr.cro.screenWarehouse.transform

import com.torratix.ecr.cro.R
import com.torratix.ecr.screenWarehouse.warehouseDocument.transform.TransformFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import java.util.UUID

class TransformFragmentCro : TransformFragment() {

    override fun showTransformDialog(warehouseDocument: WarehouseDocumentEntity?, isEditable: Boolean) {
        TransformDialogFragmentCro(warehouseDocument, isEditable).apply {
            // A random UUID appended to the tag makes every dialog tag unique, and this fragment
            // is then set as the dialog's target with request code 0.
            show(this@TransformFragmentCro.parentFragmentManager, "TransformFragmentTransformDialog" + UUID.randomUUID())
            setTargetFragment(this@TransformFragmentCro, 0)
        }
    }

    override fun deleteTransformation(entity: WarehouseDocumentEntity) {
        if (ecrModel.settingsProvider.trainingMode) {
            context?.let {
                Snack.build(it)
                    .setText(getString(R.string.operation_not_permitted_while_in_test_mode))
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .show()
            }
        } else {
            super.deleteTransformation(entity)
        }
    }
}
