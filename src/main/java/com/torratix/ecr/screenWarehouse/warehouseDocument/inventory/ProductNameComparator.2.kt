package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity

class ProductNameComparator(
        private val comparator: Comparator<String?>)
    : Comparator<WarehouseDocumentItemEntity> {

    override fun compare(o: WarehouseDocumentItemEntity, o1: WarehouseDocumentItemEntity): Int {
        // A null product name compares as the empty string, so the wrapped comparator never
        // receives null and unnamed items sort as "".
        return comparator.compare(o.productName ?: "", o1.productName ?: "")
    }
}
