/*
 * Catalog group with a hex color code and its type fixed to GROUP. Its ordering adds nothing
 * beyond the parent's, and it displays as its name or empty text.
 */
package com.torratix.ecrmodel.entity.catalogItem

import com.torratix.ecrmodel.entity.Entity

open class GroupCatalogItemEntity : CatalogItemEntity() {
    var hexColorCode: String? = null

    override var type: CatalogItemType = CatalogItemType.GROUP

    override fun compareTo(other: Entity): Int {
        val superCompRes = super.compareTo(other)
        if (superCompRes != 0) {
            return superCompRes
        }

        if (other !is GroupCatalogItemEntity) {
            return superCompRes
        }

        return 0
    }

    override fun toString(): String = name ?: ""
}
