/*
 * Wraps a product group for display as a row. It copies the group's fields, adds a list of child
 * groups and a parent group, and orders rows by comparing their fields one after another.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import com.torratix.ecrmodel.entity.Entity
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

class ProductGroupRowEntity(
    productGroupEntity: GroupCatalogItemEntity
) : GroupCatalogItemEntity() {

    init {
        // Copies the given group's fields one by one. The groups list starts empty and parentGroup
        // starts null, since neither is taken from the source.
        _id = productGroupEntity._id
        name = productGroupEntity.name
        createdAt = productGroupEntity.createdAt
        isRoot = productGroupEntity.isRoot
        printerId = productGroupEntity.printerId
        hexColorCode = productGroupEntity.hexColorCode
        groupId = productGroupEntity.groupId
    }

    val groups: MutableList<GroupCatalogItemEntity> = ArrayList()
    var parentGroup: GroupCatalogItemEntity? = null;

    // The checks run in order; the first non-zero result decides.
    override fun compareTo(other: Entity): Int {
        // Each check is a lambda, so fold runs it only while the result is still zero. For
        // example, if the base comparison ties and the names are "Bar" and "Baz", the name step
        // returns a negative value and no later check or cast runs. A null own name gives -1.
        return listOf(
                { super.compareTo(other) },
                { if (other !is CatalogItemEntity) -1 else 0 },
                { other as CatalogItemEntity; name?.compareTo(other.name ?: "") ?: -1 },
                { hexColorCode?.compareTo((other as? ProductGroupRowEntity)?.hexColorCode ?: "") ?: -1 },
                { if (parentGroup != (other as? ProductGroupRowEntity)?.parentGroup) -1 else 0 },
                { other as CatalogItemEntity; if (createdAt != null && other.createdAt != null) createdAt?.compareTo(other.createdAt) ?: -1 else if (createdAt == null) 0 else -1 },
                { val otherRow = other as ProductGroupRowEntity; if (groups.size!=0 && otherRow.groups.size!=0 && (groups.get(0).name != otherRow.groups.get(0).name || printerId != otherRow.printerId)) -1 else 0 },
                { if (printerId != (other as? ProductGroupRowEntity)?.printerId) -1 else 0 },
                { if (groupId != (other as? ProductGroupRowEntity)?.groupId) -1 else 0 }
        ).fold(0) { prev, fn -> if (prev == 0) fn.invoke() else prev }
    }
}
