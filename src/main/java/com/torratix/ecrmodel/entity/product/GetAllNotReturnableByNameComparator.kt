/*
 * Compares two items by product name after casting each to ProductCatalogItemEntity, with null
 * names ordered before non-null ones.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

internal class GetAllNotReturnableByNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o1 as ProductCatalogItemEntity).name, (o2 as ProductCatalogItemEntity).name
    )
}
