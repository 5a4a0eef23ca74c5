/*
 * Reads and writes table locations held as configurables in a config section, where each value is
 * stored under a key of the form "<id>:<key>". The read methods return live locations ordered by
 * index, treating a null deleted flag as live. The write methods first check the WRITE_TABLES
 * permission, then send a map of values to the config service. Each write reports its result
 * through a completion posted back to the thread that called it.
 */
package com.torratix.ecrmodel.config.sections

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.entities.TableLocation

class TableLocationConfigSection(configService: ConfigService): ConfigSection<TableLocation>(configService) {

    companion object {
        const val SECTION_ID = "tableLocations"
        const val KEY_TABLE_LOCATION_NAME    = "tableLocationName"
        const val KEY_TABLE_LOCATION_INDEX   = "tableLocationIndex"
        const val KEY_TABLE_LOCATION_DELETED = "deleted"
    }

    override val sectionId: String = SECTION_ID
    /**
     * Only these keys are accepted after the "<id>:" prefix in submitted values.
     */
    override val validKeys: List<String> = listOf(
            KEY_TABLE_LOCATION_NAME,
            KEY_TABLE_LOCATION_INDEX,
            KEY_TABLE_LOCATION_DELETED)

    override fun createConfigurable(): TableLocation = TableLocation()

    /**
     * Sorting is stable, so locations with equal index keep the order returned by
     * findConfigurables.
     */
    fun getAllLocations(): List<TableLocation> {
        val locations = mutableListOf<TableLocation>()
        for (it in findConfigurables()) {
            if (it.deleted != true) {
                locations.add(it)
            }
        }
        return locations
            .sortedWith(compareBy { it.index })
    }

    /**
     * Pages over live locations only, so deleted ones take no position; with start=2 and limit=3,
     * live positions 2, 3 and 4 are returned.
     */
    fun findLocations(start: Int, limit: Int): List<TableLocation> {
        val locations = mutableListOf<TableLocation>()
        // counts only locations that are not deleted
        var position = 0
        findConfigurables()
            .sortedWith(compareBy { it.index })
            .forEach { location ->
                if (location.deleted != true) {
                    if (position >= start && position < start + limit) {
                        locations.add(location)
                    }
                    // Stops at the first live location past the page, here position 5, instead of
                    // walking the rest.
                    if (position >= start + limit) {
                        return locations
                    }
                    position++
                }
            }
        return locations
    }

    fun getTableLocation(id: String): TableLocation? {
        // Returns the first match, or null when the id matches nothing.
        findConfigurables(id).forEach { return it }
        return null
    }

    fun addTableLocation(name:      String,
                         completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }) {
        // Without the permission this returns silently and completion is never called.
        if (!configService.model.userService
            .currentUserHasPermission("WRITE_TABLES")) {
            return
        }

        val locationId = EntityId()
        // Uses the caller's looper so the completion runs on the calling thread, or on the main
        // thread when the caller has no looper.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val params = mutableMapOf<String, Any>()
        params["${locationId.toHexString()}:$KEY_TABLE_LOCATION_NAME"]  = name
        // Every new location starts at index 0, so it sorts alongside any others that also have
        // index 0.
        params["${locationId.toHexString()}:$KEY_TABLE_LOCATION_INDEX"] = 0
        configService.submitValues(configService.config.tableLocation.sectionId, params) {
                configError ->
            Handler(looper).post {
                if (configError != null) {
                    completion(null, configError)
                } else {
                    completion(locationId, null)
                }
            }
        }
    }

    fun updateTableLocation(id:         String,
                            name:       String,
                            index:      Int,
                            completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        if (!configService.model.userService
            .currentUserHasPermission("WRITE_TABLES")) {
            return
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val params = mutableMapOf<String, Any>()
        params["${id}:${KEY_TABLE_LOCATION_NAME}"]  = name
        params["${id}:${KEY_TABLE_LOCATION_INDEX}"] = index
        configService.submitValues(configService.config.tableLocation.sectionId, params) {
                configError ->
            Handler(looper).post {
                if (configError != null) {
                    completion(null, configError)
                } else {
                    completion(id, null)
                }
            }
        }
    }

    fun deleteTableLocation(id: String, completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        if (!configService.model.userService
            .currentUserHasPermission("WRITE_TABLES")) {
            return
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val params = mutableMapOf<String, Any>()
        // Deletion only sets the flag, so the list methods skip the location but getTableLocation
        // still returns it.
        params["${id}:${KEY_TABLE_LOCATION_DELETED}"] = true
        configService.submitValues(configService.config.tableLocation.sectionId, params) {
                configError ->
            Handler(looper).post {
                if (configError != null) {
                    completion(null, configError)
                } else {
                    completion(id, null)
                }
            }
        }
    }
}
