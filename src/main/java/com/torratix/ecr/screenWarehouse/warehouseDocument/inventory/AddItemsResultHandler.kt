/*
 * Handles the result of adding a document item, either showing the fragment's closing dialog or
 * recording the error in the reference passed in.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import kotlin.jvm.internal.Ref

internal class AddItemsResultHandler(
    private val resultError: Ref.ObjectRef<ECRError>,
    private val fragment: InventoryDialogFragment,
) : (WarehouseDocumentItemEntity, ECRError?) -> Unit {

    override fun invoke(entity: WarehouseDocumentItemEntity, error: ECRError?) {
        // The entity argument is ignored; only the error decides the branch.
        when (error) {
            null -> fragment.showClosingDialog()
            else -> resultError.element = error
        }
    }
}
