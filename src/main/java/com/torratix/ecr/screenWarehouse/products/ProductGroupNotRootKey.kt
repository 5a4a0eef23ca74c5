/*
 * Keys a group by a Boolean that is false only when isRoot is true, so ascending order lists root
 * groups first.
 */
package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

internal object ProductGroupNotRootKey : (GroupCatalogItemEntity) -> Comparable<*> {
    override fun invoke(it: GroupCatalogItemEntity): Comparable<*> {
        return (it.isRoot != true)
    }
}
