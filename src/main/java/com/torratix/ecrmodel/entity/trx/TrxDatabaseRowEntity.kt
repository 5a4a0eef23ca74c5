/*
 * Holds one stored row with an offset, a consumed flag, realm, type and text content, and orders
 * rows by the base Entity comparison first and then by realm.
 */
package com.torratix.ecrmodel.entity.trx

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity

import java.io.Serializable

class TrxDatabaseRowEntity: Entity(), Serializable {

    override var _id: EntityId? = null
        get() { return field }
        set(id) { field = id }

    var offset: Long? = null
    var consumed: Boolean = false
    var realm: Int? = null
    var type: Int? = null
    var content: String? = null

    /**
     * When the base comparison ties, a missing realm on the other row counts as 0, so realm 3
     * against a missing realm gives a positive result.
     */
    override fun compareTo(other: Entity): Int {
        val superRes = super.compareTo(other)
        if(superRes != 0){
            return superRes
        }
        if(other !is TrxDatabaseRowEntity){
            return superRes
        } else {
            // a missing realm sorts first
            (realm?.let { ownRealm -> ownRealm.compareTo(other.realm ?: 0) } ?: -1).let { if(it!=0){ return it} }
            return 0
        }
    }

    companion object {
        const val TAG = "TrxItemEntity"
    }
}
