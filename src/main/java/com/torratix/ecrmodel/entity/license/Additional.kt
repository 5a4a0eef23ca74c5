/*
 * Carries optional flags and marks attached to a license. Each Boolean is nullable, and only an
 * explicit true counts when LicenseEntityCro.calculateStatusCB reads barring, suspended, sleep,
 * expired or fourteenDaysWarning. migrationState defaults to UNKNOWN instead of null. The
 * companion holds each property's name as a string.
 */
package com.torratix.ecrmodel.entity.license

import java.io.Serializable

data class Additional(
     var barring: Boolean? = null,
     var suspended: Boolean? = null,
     var sleep: Boolean? = null,
     var expired: Boolean? = null,
     var fourteenDaysWarning: Boolean? = null,
     var establishmentMark: String? = null,
     var posMark: String? = null,
     var messageId: String? = null,
     var migratedFrom: String? = null,
     var migrationState: MigrationState = MigrationState.UNKNOWN
) : Serializable {



    /**
     * Each string must equal its property name exactly, so renaming a property also requires
     * renaming its constant's value.
     */
    companion object {
        const val FIELD_BARRING = "barring"
        const val FIELD_SUSPENDED = "suspended"
        const val FIELD_SLEEP = "sleep"
        const val FIELD_EXPIRED = "expired"
        const val FIELD_FOURTEEN_DAYS_WARNING = "fourteenDaysWarning"
        const val FIELD_ESTABLISHMENT_MARK = "establishmentMark"
        const val FIELD_POS_MARK = "posMark"
        const val FIELD_MESSAGE_ID = "messageId"
        const val FIELD_MIGRATION_STATE = "migrationState"
        const val FIELD_MIGRATED_FROM = "migratedFrom"
    }
}
