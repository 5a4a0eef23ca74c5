/*
 * Lists migration states, each with a numeric id, a type string equal to the constant's name and a
 * display string resource, and maps a stored type string back to its state. Strings that match no
 * constant fall back to UNKNOWN.
 */
package com.torratix.ecrmodel.entity.license

import com.torratix.ecrmodel.R
import java.io.Serializable

//0 -> UNKNOWN
//1 -> NEW
//2 -> REQUESTED
//3 -> RUNNING
//4 -> ERROR
//5 -> FINISHED
//6 -> REQUEST
enum class MigrationState(val id: Int, val type: String, val resId: Int) : Serializable {
    /**
     * UNKNOWN shows the same resource text as LicenseStatusCB.UNKNOWN.
     */
    UNKNOWN(
        0,
        "UNKNOWN",
        R.string.license_status_cb_unknown
    ),
    NEW(
        1,
        "NEW",
        R.string.license_migration_status_new
    ),
    REQUESTED(
        2,
        "REQUESTED",
        R.string.license_migration_status_requested
    ),
    RUNNING(
        3,
        "RUNNING",
        R.string.license_migration_status_running
    ),
    ERROR(
        4,
        "ERROR",
        R.string.license_migration_status_error
    ),
    FINISHED(
        5,
        "FINISHED",
        R.string.license_migration_status_finished
    ),
    /**
     * REQUEST shows the same resource text as REQUESTED, though its id and type differ.
     */
    REQUEST(
        6,
        "REQUEST",
        R.string.license_migration_status_requested
    );

    companion object {
        /**
         * Folds over all constants, carrying the current result and a found flag; after the first
         * exact, case-sensitive match the flag stays true and later constants are ignored, so
         * "RUNNING" gives RUNNING while "running" gives UNKNOWN.
         */
        fun getByString(s: String): MigrationState {
            return MigrationState.values().fold(
                UNKNOWN to false,
                { acc, migStatus ->
                    // after finding corresponding MigrationStatus - all others are skipped
                    if (!acc.second) if(migStatus.type.contentEquals(s)) migStatus to true else acc else acc
                }).first
        }
    }
}
