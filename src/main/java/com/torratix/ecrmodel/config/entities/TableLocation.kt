/*
 * Holds a table location's name, ordering index and deleted flag, each set one key at a time
 * through setAttrByKey.
 */
package com.torratix.ecrmodel.config.entities

import com.torratix.ecrmodel.config.Configurable
import java.io.Serializable

data class TableLocation(
    var name: String? = null,
    var index: Int = 0,
    var deleted: Boolean? = null
): Configurable(), Serializable {

    override fun setAttrByKey(key: String, value: Any) {
        when(key) {
            KEY_TABLE_LOCATION_NAME -> name = value as? String
            KEY_TABLE_LOCATION_DELETED -> deleted = value as? Boolean
            // Index is never null: a value that isn't an Int, such as the Double 2.0, falls back
            // to 0 rather than 2.
            KEY_TABLE_LOCATION_INDEX -> index = (value as? Int) ?: 0
        }
    }

    companion object {
        const val TAG = "TableLocation"

        const val KEY_TABLE_LOCATION_NAME = "tableLocationName"

        const val KEY_TABLE_LOCATION_INDEX = "tableLocationIndex"

        const val KEY_TABLE_LOCATION_DELETED = "deleted"
    }
}
