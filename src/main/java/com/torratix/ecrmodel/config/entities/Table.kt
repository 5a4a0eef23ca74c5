/*
 * Holds one table's layout as nullable fields, all null until a caller sets them one attribute at
 * a time through setAttrByKey, using the companion's key strings.
 */
package com.torratix.ecrmodel.config.entities

import com.torratix.ecrmodel.config.Configurable
import java.io.Serializable

data class Table(
    var name: String? = null,
    var type: String? = null,
    var angle: Int? = null,
    var size: Int? = null,
    var positionX: Float? = null,
    var positionY: Float? = null,
    var roomId: String? = null,
    var deleted: Boolean? = null
): Configurable(), Serializable {

    /**
     * Unknown keys are ignored, and a value of the wrong type sets the field to null instead of
     * throwing.
     */
    override fun setAttrByKey(key: String, value: Any) {
        when(key) {
            KEY_TABLE_NAME -> name = value as? String
            KEY_TABLE_SIZE -> size = value as? Int
            KEY_TABLE_TYPE -> type = value as? String
            KEY_TABLE_ROOM_ID -> roomId = value as? String
            KEY_TABLE_ANGLE -> angle = value as? Int
            KEY_TABLE_DELETED -> deleted = value as? Boolean
            // Positions take any Number, so a Double 12.5 becomes 12.5f and an Int 3 becomes 3.0f.
            // Size and angle need an Int, so a Long 4 there gives null.
            KEY_TABLE_POSITION_X -> positionX = (value as? Number)?.toFloat()
            KEY_TABLE_POSITION_Y -> positionY = (value as? Number)?.toFloat()
        }
    }

    companion object {
        const val TAG = "table"

        const val KEY_TABLE_NAME = "tableName"
        const val KEY_TABLE_SIZE = "tableSize"
        const val KEY_TABLE_TYPE = "tableType"
        const val KEY_TABLE_ANGLE = "angle"
        const val KEY_TABLE_ROOM_ID = "roomId"
        const val KEY_TABLE_POSITION_X = "positionX"
        const val KEY_TABLE_POSITION_Y = "positionY"
        const val KEY_TABLE_DELETED = "deleted"
    }
}
