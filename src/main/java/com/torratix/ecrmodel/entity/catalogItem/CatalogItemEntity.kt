/*
 * Holds the state shared by catalog groups and products, with each subclass fixing the concrete
 * type. Ordering first uses the base Entity comparison and falls back to comparing names only when
 * that comparison ties.
 */
package com.torratix.ecrmodel.entity.catalogItem

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable
import java.util.ArrayList
import java.util.Date

abstract class CatalogItemEntity : Entity(), Serializable {
    /** Parent */
    var groupId : EntityId? = null

    var name: String? = null

    /** Utility */
    var isRoot: Boolean? = null
    var deleted: Boolean? = null
    var source: String? = null
    var createdAt: Date? = null
    var isReturnable: Boolean? = null
    var missingType: Boolean? = null
    var rootId: EntityId? = null
    var children: ArrayList<EntityId>? = null
    var printerId: EntityId? = null

    //region Entity base
    override var _id: EntityId? = null

    /**
     * Subclasses call this first and return its result whenever it is non-zero.
     */
    override fun compareTo(other: Entity): Int {
        val superCompRes = super.compareTo(other)
        if (superCompRes != 0) {
            return superCompRes
        }

        // At this point superCompRes is zero, so items of other Entity kinds count as equal.
        if (other !is CatalogItemEntity) {
            return superCompRes
        }

        // A null own name gives -1 even when the other name is null too. A null other name
        // compares as empty text, so "Tea" against null gives a positive result.
        val nameCompRes = name?.compareTo(other.name ?: "") ?: -1
        if (nameCompRes != 0) {
            return nameCompRes
        }

        return 0
    }

    //endregion

    abstract var type: CatalogItemType

    companion object {
        const val TAG = "CatalogItemEntity"

        /** A tag attached to a catalog item. */
        class Reference(var id: EntityId? = null) : Serializable

        /** A returnable packaging item that goes with a product. */
        class Packaging(var id: EntityId? = null) : Serializable
    }
}
