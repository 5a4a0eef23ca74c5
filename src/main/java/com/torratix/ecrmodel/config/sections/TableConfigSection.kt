/*
 * Manages the "tables" configuration section: reading table entities and writing their fields as
 * flat key/value pairs through ConfigService. Each field is stored under a key of the form
 * "<tableId>:<fieldKey>", so one table spans up to eight keys. The add, update and delete methods
 * first check the WRITE_TABLES permission, then build such a map and submit it asynchronously.
 * Each then posts the result back to the looper of the thread that called it. Deletion is soft: it
 * sets the deleted flag, which the list queries filter out.
 */
package com.torratix.ecrmodel.config.sections

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.entities.Table

class TableConfigSection(configService: ConfigService) : ConfigSection<Table>(configService) {
    companion object {
        const val SECTION_ID = "tables"
        const val KEY_TABLE_NAME = "tableName"
        const val KEY_TABLE_TYPE = "tableType"
        const val KEY_TABLE_ANGLE = "angle"
        const val KEY_TABLE_SIZE = "tableSize"
        const val KEY_TABLE_POSITION_X = "positionX"
        const val KEY_TABLE_POSITION_Y = "positionY"
        const val KEY_TABLE_ROOM_ID = "roomId"
        const val KEY_TABLE_DELETED = "deleted"
    }

    override val sectionId = SECTION_ID
    /**
     * Field suffixes accepted in this section; each table id is combined with these to form a
     * stored key.
     */
    override val validKeys = listOf(KEY_TABLE_NAME, KEY_TABLE_TYPE, KEY_TABLE_ANGLE, KEY_TABLE_SIZE, KEY_TABLE_POSITION_X, KEY_TABLE_POSITION_Y, KEY_TABLE_ROOM_ID, KEY_TABLE_DELETED)

    override fun createConfigurable(): Table =
            Table()

    /**
     * Only an explicit true hides a table, so a table whose deleted flag is null or false is
     * listed.
     */
    fun getAllTables(): List<Table> =
            findConfigurables().filter { it.deleted != true }

    fun getLocationTables(tableLocationId: String): List<Table> =
            findConfigurables().filter { it.deleted != true && it.roomId == tableLocationId }

    /**
     * No deleted filter here, so a soft-deleted table is still returned by id; null when nothing
     * matches.
     */
    fun getTable(id: String): Table? =
            findConfigurables(id).firstOrNull()

    fun addTable(name: String,
                 type: String,
                 angle: Int,
                 size: Int,
                 positionX: Float,
                 positionY: Float,
                 roomId: String,
                 completion: (EntityId?, ECRError?) -> Unit = {_, _ ->}) {

        // Without the permission the method returns silently and completion is never invoked.
        if (!configService.model.userService.currentUserHasPermission("WRITE_TABLES")) return

        val id = EntityId()
        // Captured before the async submit so completion runs on the caller's looper thread, or on
        // the main thread if the caller has no looper.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        // A new table gets a fresh id whose hex string prefixes all seven keys; the deleted key is
        // not written.
        val configMap = mapOf(
                "${id.toHexString()}:$KEY_TABLE_NAME" to name,
                "${id.toHexString()}:$KEY_TABLE_TYPE" to type,
                "${id.toHexString()}:$KEY_TABLE_ANGLE" to angle,
                "${id.toHexString()}:$KEY_TABLE_SIZE" to size,
                "${id.toHexString()}:$KEY_TABLE_POSITION_X" to positionX,
                "${id.toHexString()}:$KEY_TABLE_POSITION_Y" to positionY,
                "${id.toHexString()}:$KEY_TABLE_ROOM_ID" to roomId
        )

        // The section id comes from configService.config.table, not from this instance's
        // sectionId.
        configService.submitValues(configService.config.table.sectionId, configMap) {
            error -> Handler(looper).post {
                if (error != null) {
                    completion(null, error)
                } else {
                    // On success the caller receives the newly generated EntityId.
                    completion(id, null)
                }
            }
        }
    }

    /**
     * Overwrites all seven fields under the given id string as-is, and leaves the deleted flag
     * untouched.
     */
    fun updateTable(id: String,
                    name: String,
                    type: String,
                    angle: Int,
                    size: Int,
                    positionX: Float,
                    positionY: Float,
                    roomId: String,
                    completion: (String?, ECRError?) -> Unit = {_, _ ->}) {
        if (!configService.model.userService.currentUserHasPermission("WRITE_TABLES")) return

        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val configMap = mapOf(
                "$id:$KEY_TABLE_NAME" to name,
                "$id:$KEY_TABLE_TYPE" to type,
                "$id:$KEY_TABLE_ANGLE" to angle,
                "$id:$KEY_TABLE_SIZE" to size,
                "$id:$KEY_TABLE_POSITION_X" to positionX,
                "$id:$KEY_TABLE_POSITION_Y" to positionY,
                "$id:$KEY_TABLE_ROOM_ID" to roomId
        )
        configService.submitValues(configService.config.table.sectionId, configMap) {
            error -> Handler(looper).post{
                if (error != null) {
                    completion(null, error)
                } else {
                    completion(id, null)
                }
            }
        }
    }

    /**
     * Soft delete: writes only "<id>:deleted" = true, so getAllTables and getLocationTables skip
     * the table afterwards.
     */
    fun deleteTable(id: String,
                    completion: (id: String?, error: ECRError?) -> Unit = {i, e -> }) {
        if (!configService.model.userService.currentUserHasPermission("WRITE_TABLES")) return

        val looper = Looper.myLooper() ?: Looper.getMainLooper()

        val configMap = mapOf("$id:$KEY_TABLE_DELETED" to true)
        configService.submitValues(configService.config.table.sectionId, configMap) {
            error -> Handler(looper).post{
                if (error != null) {
                    completion(null, error)
                } else {
                    completion(id, null)
                }
            }
        }
    }
}
