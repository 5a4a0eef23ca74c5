package com.torratix.ecrmodel.entity

import com.torratix.ecrmodel.EntityId

abstract class Entity: Comparable<Entity> {

    open var _id: EntityId? = EntityId()

    /**
     * Orders by the ids' hex text, a missing id first; 0 exactly when equals holds.
     */
    override operator fun compareTo(other: Entity): Int =
        compareValues(_id?.toHexString(), other._id?.toHexString())


    override fun equals(other: Any?): Boolean =
        if (other !is Entity)
            false
        else
            _id == other._id

    override fun hashCode(): Int = _id?.hashCode() ?: 0
}
