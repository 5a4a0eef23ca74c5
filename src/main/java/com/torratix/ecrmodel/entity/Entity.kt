package com.torratix.ecrmodel.entity

import com.torratix.ecrmodel.EntityId

abstract class Entity: Comparable<Entity> {

    open var _id: EntityId? = EntityId()

    /**
     * Not an ordering: only equal non-null ids give 0, everything else gives -1, even reversed.
     */
    override operator fun compareTo(other: Entity): Int =
        if (_id != null && other._id != null && _id == other._id) 0 else -1


    override fun equals(other: Any?): Boolean =
        if (other !is Entity)
            false
        else
            _id == other._id

    override fun hashCode(): Int = _id?.hashCode() ?: 0
}
