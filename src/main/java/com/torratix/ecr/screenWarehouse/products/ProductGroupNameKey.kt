/*
 * Maps a group catalog item to its name as a nullable Comparable key.
 */
package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

internal object ProductGroupNameKey : (GroupCatalogItemEntity) -> Comparable<*>? {
    override fun invoke(it: GroupCatalogItemEntity) = it.name
}
