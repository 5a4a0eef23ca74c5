/*
 * Marker interfaces that extend the base inventory presenter contracts for the fragment and dialog
 * without adding members.
 */
package com.torratix.ecr.cro.screenWarehouse.inventory

import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryPresenter

interface InventoryPresenterCro<T> : InventoryPresenter<T> {
    interface BaseFragmentCro : InventoryPresenter.BaseFragment
    interface InventoryDialogCro : InventoryPresenter.InventoryDialog
}
