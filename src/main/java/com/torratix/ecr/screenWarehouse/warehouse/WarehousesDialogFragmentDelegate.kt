/*
 * Lets a host learn that a warehouse dialog closed, with an optional message and entity.
 */
package com.torratix.ecr.screenWarehouse.warehouse

import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity

interface WarehousesDialogFragmentDelegate {
    fun onDialogClosed(snackMessage: String?, entity: WarehouseEntity?)
}
