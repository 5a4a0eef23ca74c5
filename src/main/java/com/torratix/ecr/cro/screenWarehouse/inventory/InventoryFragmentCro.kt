/*
 * Inventory list fragment that uses the Cro presenter. It opens the Cro header dialog for new or
 * existing documents and refuses deletion while in training mode.
 */
package com.torratix.ecr.cro.screenWarehouse.inventory

import com.torratix.ecr.cro.R
import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryPresenter
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import java.util.UUID

class InventoryFragmentCro : InventoryFragment() {
    override fun createPresenter(): InventoryPresenter.BaseFragment =
        InventoryPresenterCroImpl(this)

    override fun showNewWarehouseDocumentDialog(entity: WarehouseDocumentEntity?, editable: Boolean) {
        WarehouseDocumentHeaderFragmentCro(entity, editable).let {
            // A random UUID suffix gives each header dialog its own tag, so repeated opens never
            // share one fragment tag.
            it.show(parentFragmentManager, "InventoryFragmentWarehouseDocumentHeaderFragmentCro" + UUID.randomUUID())
            // Registers this list fragment as the header dialog's target fragment, with request
            // code 0.
            it.setTargetFragment(this, 0)
        }
    }

    override fun deleteInventory(entity: WarehouseDocumentEntity) {
        if (ecrModel?.settingsProvider?.trainingMode == true) {
            // If the fragment has no context, the delete is dropped silently: no warning appears
            // and super is not called.
            context?.let {
                Snack.build(it).setText(it.getString(R.string.operation_not_permitted_while_in_test_mode)).setBackgroundColor(Snack.COLOR_WARNING).show()
            }
        } else {
            super.deleteInventory(entity)
        }
    }
}
