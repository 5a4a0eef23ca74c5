/*
 * Holds one settings record. Every field is nullable, to match the adapter's safe-cast loading,
 * and the class is java.io.Serializable.
 */
package com.torratix.ecrmodel.entity.settings

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable

class SettingsEntity(

    override var _id: EntityId? = null,

    var identityIdBackup: String? = null,
    var identityIdExecutor: String? = null,
    var trainingMode: Boolean? = null,
    var closeCashRegisterOnOrderClose: Boolean? = null

) : Entity(), Serializable
