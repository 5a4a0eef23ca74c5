/*
 * Dialog fragment for editing an inventory document, built on the Cro presenter. Both the final
 * save and the draft save are blocked while the register is in training mode. In that case a
 * warning snack is shown instead of calling the base implementation.
 */
package com.torratix.ecr.cro.screenWarehouse.inventory

import android.content.Context
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryDialogFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryPresenter
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity

class InventoryDialogFragmentCro(warehouseDocumentEntity: WarehouseDocumentEntity? = null, isEditable: Boolean = true) : InventoryDialogFragment(warehouseDocumentEntity, isEditable) {
    /**
     * The base dialog gets its presenter from this factory, so creating the document and turning a
     * draft into an inventory both run through InventoryDialogCro.
     */
    override fun createPresenter(): InventoryPresenter.InventoryDialog = InventoryPresenterCroImpl.InventoryDialogCro(this)

    // Saving is not allowed while the register is in training mode
    override fun saveInventory(context: Context) {
        if (ecrModel?.settingsProvider?.trainingMode == true) {
            Snack.build(context, dialog?.window).setText(context.getString(R.string.operation_not_permitted_while_in_test_mode)).setBackgroundColor(Snack.COLOR_WARNING).show()
        } else {
            super.saveInventory(context)
        }
    }

    /**
     * This is the same training-mode guard as saveInventory, but it uses the fragment's own
     * context. When that context is null, nothing happens: no warning appears and no draft is
     * saved.
     */
    override fun saveDraft() {
        if (ecrModel?.settingsProvider?.trainingMode == true) {
            context?.let {
                Snack.build(it, dialog?.window).setText(it.getString(R.string.operation_not_permitted_while_in_test_mode)).setBackgroundColor(Snack.COLOR_WARNING).show()
            }
        } else {
            super.saveDraft()
        }
    }

}
