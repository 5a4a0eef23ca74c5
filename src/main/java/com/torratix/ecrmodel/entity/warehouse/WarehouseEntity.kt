package com.torratix.ecrmodel.entity.warehouse

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity

import java.io.Serializable
import java.util.Date

/**
 * Every field defaults to null so the adapter can build an empty entity and fill it from a stored
 * document.
 */
open class WarehouseEntity(
    /** Unique ID for each entity object. It is also MongoDB unique id. */
    override var _id: EntityId? = null,
    var name: String? = null,
    var createdAt: Date? = null,
    var deleted: Boolean? = null,
    var default: Boolean? = null
) : Entity() , Serializable {

    /**
     * compareTo method, with the nested field and Entity
     * @param other the Entity to compare with
     * @return Int
     */
    override fun compareTo(other: Entity): Int {
        //compare the BaseEntity compare To
        //then the name alphabetically, a missing name sorts first
        val superRes = super.compareTo(other)
        if (superRes != 0) {
            return superRes
        }

        if(other !is WarehouseEntity){
            return superRes
        } else {
            (name?.compareTo(other.name?:"") ?: -1).let { if(it != 0 ) { return it } }
            return 0
        }
    }

    /**
     * Shows the name directly, as in a list or spinner, and falls back to an empty string when the
     * name is null.
     */
    override fun toString(): String {
        return name ?: ""
    }
    companion object {
        const val TAG = "WarehouseEntity"
    }
}
