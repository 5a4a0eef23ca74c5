package com.torratix.ecrmodel.config

import java.io.Serializable

/**
 * An object kept in a config section as "<id>:<field>" items: ConfigSection.findConfigurables sets
 * the id part in id and hands every field with its stored value to setAttrByKey.
 */
abstract class Configurable : Serializable {
    var id: String? = null

    abstract fun setAttrByKey(key: String, value: Any)
}
