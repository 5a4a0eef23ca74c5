/*
 * Brings the journals index setup to the newest registered index migration and records the applied
 * version in shared preferences. migrate picks its path from whether the journals collection has
 * any indexes and from the stored version, which is -1 when none is stored. Only the highest key
 * in the sorted script map is ever run. On a non-fresh install, older state is reverted first.
 */
package com.torratix.ecrmodel.storage

import android.content.Context
import android.util.Log

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.storage.migrationScripts.IndexMigration1582035093
import com.torratix.ecrmodel.storage.migrationScripts.IndexMigration20201204
import com.torratix.ecrmodel.storage.migrationScripts.IndexMigrationScript

import java.util.SortedMap

class MigrationScriptsRegistry(val model: Model) {

    private val iScripts: SortedMap<Int, IndexMigration20201204> = sortedMapOf(
            20201204 to IndexMigration20201204()
    )

    companion object {
        const val TAG = "MIGRATIONS"
        const val SHARED_PREFS_NAME = "Migration_script"
        const val SHARED_PREFS_KEY_MIGRATION_VERSION = "Migration_Version"
    }

    fun migrate() {
        Log.v(TAG, "Current migration version: ${getMigrationVersion()}")
        if(isFreshInstallation() && getMigrationVersion() == -1) {
            iScripts[iScripts.lastKey()]?.let {
                runMigration(iScripts.lastKey()!!, it)
            }
        } else if(!isFreshInstallation() && getMigrationVersion() == -1) {
            // Indexes exist but no version is stored, so the IndexMigration1582035093 changes are
            // reverted before the newest script runs.
            IndexMigration1582035093().revert()

            iScripts[iScripts.lastKey()]?.let {
                runMigration(iScripts.lastKey()!!, it)
            }

        } else if(!isFreshInstallation()) {
            // For example, a stored 20201204 equals the last key, so nothing runs. A stored
            // version missing from the map skips the revert, but the newest script still runs.
            if(getMigrationVersion() != iScripts.lastKey()) {
                iScripts[getMigrationVersion()]?.revert()
                iScripts[iScripts.lastKey()]?.let {
                    runMigration(iScripts.lastKey()!!, it)
                }                
            }
        }
    }

    private fun runMigration(version: Int, script: IndexMigrationScript) {
        try {
            script.run()
            // The version is saved only after run succeeds; on an exception nothing is stored, so
            // the next migrate call tries again.
            setMigrationVersion(version)
            Log.v(TAG, "runMigration executed: $version")
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred while running migration scripts")
            e.printStackTrace()
        }
    }

    private fun isFreshInstallation(): Boolean {
        return MongoDBManager.DB.getCollection("journals").listIndexes().count() == 0
    }

    private fun setMigrationVersion(version: Int) {
        model.applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).
        edit().putInt(SHARED_PREFS_KEY_MIGRATION_VERSION, version).apply()
    }

    private fun getMigrationVersion(): Int {
        return model.applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(SHARED_PREFS_KEY_MIGRATION_VERSION, -1)
    }
}
