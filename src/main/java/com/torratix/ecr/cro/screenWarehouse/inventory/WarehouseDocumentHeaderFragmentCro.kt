/*
 * Header dialog for an inventory document, backed by WarehouseDocumentHeaderCro. When the
 * presenter asks, it opens InventoryDialogFragmentCro and fills in the header's name, note and
 * both dates.
 */
package com.torratix.ecr.cro.screenWarehouse.inventory

import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryPresenter
import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.WarehouseDocumentHeaderFragment
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import java.util.Date

class WarehouseDocumentHeaderFragmentCro(warehouseDocumentEntity: WarehouseDocumentEntity? = null, isEditable: Boolean = true) : WarehouseDocumentHeaderFragment(warehouseDocumentEntity, isEditable) {

    override fun createPresenter(): InventoryPresenter.WarehouseDocumentHeader = InventoryPresenterCroImpl.WarehouseDocumentHeaderCro(this)

    override fun showInventoryDialog(
        warehouseDocumentEntity: WarehouseDocumentEntity?,
        isEditable: Boolean,
        inventoryName: String?,
        inventoryNote: String?,
        dateOnWarehouseDocument: Date,
        initialDate: Date,
    ) {
        // The values are assigned before show, so they are already set on the dialog when it goes
        // through its lifecycle.
        InventoryDialogFragmentCro(warehouseDocumentEntity, isEditable).let {
            it.inventoryName = inventoryName
            it.inventoryNote = inventoryNote
            it.dateOnWarehouseDocument = dateOnWarehouseDocument
            it.initialDate = initialDate

            // Unlike the list fragment's random tag, this tag is fixed, so every inventory dialog
            // opened from here uses the same tag.
            it.show(parentFragmentManager, "WarehouseDocumentHeaderFragmentInventoryDialogFragment")
            // Set after show, this makes the header fragment the inventory dialog's target, with
            // request code 0.
            it.setTargetFragment(this, 0)
        }
    }

    companion object {
        const val TAG = "WarehouseDocumentHeaderFragmentCro"
    }
}
