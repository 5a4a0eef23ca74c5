/*
 * Base for the row objects a config section rebuilds from its keyed entries: subclasses take each
 * stored field through setAttrByKey, and the shared id is what compareTo uses to tell rows apart.
 */
package com.torratix.ecrmodel.config

import java.io.Serializable

/**
 * An object kept in a config section as "<id>:<field>" items: ConfigSection.findConfigurables sets
 * the id part in id and hands every field with its stored value to setAttrByKey.
 */
abstract class Configurable : Serializable, Comparable<Configurable> {
    var id: String? = null

    abstract fun setAttrByKey(key: String, value: Any)

    /**
     * Two configurables are the same item when they carry the same non-null id; lists keyed on
     * compareTo (the data tables) use this to match rows.
     */
    override operator fun compareTo(other: Configurable): Int =
        if (id != null && other.id != null && id == other.id) 0 else -1
}
