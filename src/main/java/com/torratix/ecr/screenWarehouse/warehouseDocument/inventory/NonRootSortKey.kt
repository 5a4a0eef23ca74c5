package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

// Sort key that puts root groups first (false sorts before true).
internal object NonRootSortKey : (GroupCatalogItemEntity) -> Comparable<*> {
    /**
     * Yields false for root groups, so an ascending sort places them before non-root ones; a null
     * isRoot counts as non-root.
     */
    override fun invoke(entity: GroupCatalogItemEntity): Comparable<*> = !(entity.isRoot == true)
}
