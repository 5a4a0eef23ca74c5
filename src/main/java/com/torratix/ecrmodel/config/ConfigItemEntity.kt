/*
 * Holds one configuration item, with all fields optional: its id, section, level, levelId, key and
 * an untyped value.
 */
package com.torratix.ecrmodel.config

import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable

data class ConfigItemEntity(
    var id: String?=null,
    var section: String?=null,
    var level: Int?=null,
    var levelId: String?=null,
    var key: String?=null,
    var value: Any?=null
) : Entity(), Serializable {

}
