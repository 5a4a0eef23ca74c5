/*
 * Supplies a group's name as its sort key; the key is nullable, so a group without a name yields
 * null.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

// Sort key ordering groups by name.
internal object GroupNameSortKey : (GroupCatalogItemEntity) -> Comparable<*>? {
    override fun invoke(entity: GroupCatalogItemEntity): Comparable<*>? = entity.name
}
