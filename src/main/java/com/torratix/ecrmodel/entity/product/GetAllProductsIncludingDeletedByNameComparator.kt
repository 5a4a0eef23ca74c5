/*
 * Same name ordering as the other comparators in this package: both values are cast, so a
 * non-product element fails at runtime.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

internal class GetAllProductsIncludingDeletedByNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o1 as ProductCatalogItemEntity).name, (o2 as ProductCatalogItemEntity).name
    )
}
