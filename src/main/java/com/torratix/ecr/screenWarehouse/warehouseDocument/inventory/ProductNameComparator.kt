package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity

// Compares document items by product name, treating a missing name as empty.
class ProductNameComparator(
    private val comparator: Comparator<String>,
) : Comparator<WarehouseDocumentItemEntity> {
    /**
     * A null name becomes "", so unnamed items sort as the empty string does under the given
     * comparator.
     */
    override fun compare(o1: WarehouseDocumentItemEntity, o2: WarehouseDocumentItemEntity): Int {
        val productName1 = o1.productName ?: ""
        val productName2 = o2.productName ?: ""
        return comparator.compare(productName1, productName2)
    }
}
