/*
 * Compares entries by the natural order of their names via compareValues; both must be
 * ProductCatalogItemEntity, otherwise the cast throws.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

internal class GetWarehouseUsableByNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o1 as ProductCatalogItemEntity).name, (o2 as ProductCatalogItemEntity).name
    )
}
