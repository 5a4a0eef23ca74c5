/*
 * Orders products by name; a non-product argument throws ClassCastException, and compareValues
 * ranks a null name first.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

internal class GetAllByNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o1 as ProductCatalogItemEntity).name, (o2 as ProductCatalogItemEntity).name
    )
}
