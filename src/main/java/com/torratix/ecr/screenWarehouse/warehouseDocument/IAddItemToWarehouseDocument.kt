/*
 * Declares the callbacks a listener receives when a warehouse document item is added or edited.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity

interface IAddItemToWarehouseDocument {
    fun onAddItem(entity: WarehouseDocumentItemEntity?)
    fun onEditItem(entity: WarehouseDocumentItemEntity?)
}
