/*
 * Describes a serializable license record: its code, duration, activation status, dates, device
 * and tenant references, and an optional Additional block. Duration defaults to YEARLY and status
 * to INACTIVE. calculateStatusCB combines the duration with the Additional flags to get a
 * LicenseStatusCB. A null Additional gives ACTIVE for either duration.
 */
package com.torratix.ecrmodel.entity.license

import java.io.Serializable
import java.util.Date

data class LicenseEntityCro(
    var id: String? = null,
    var duration: LicenseDuration = LicenseDuration.YEARLY,
    var code: String? = null,
    var status: LicenseStatus = LicenseStatus.INACTIVE,
    var createdAt: Date? = null,
    var expiryDate: Date? = null,
    var deviceId: String? = null,
    var deviceLocation: String? = null,
    var tenantLicenseId: String? = null,
    var additional: Additional? = null,
    var validFrom: Date? = null
) : Serializable {

    /**
     * Later checks overwrite earlier ones, so the last matching rule wins. Null flags act as
     * false. For example, MONTHLY with barring, sleep and suspended all true ends as
     * SLEEP_SUSPEND.
     */
    fun calculateStatusCB(): LicenseStatusCB {
        var statusCB : LicenseStatusCB = LicenseStatusCB.UNKNOWN
        if (duration == LicenseDuration.MONTHLY) {
            statusCB = LicenseStatusCB.ACTIVE
            additional?.run {
                if (barring == true) {
                    statusCB = LicenseStatusCB.ACTIVE_WARNING
                }
                // Sleep together with barring replaces the ACTIVE_WARNING set just above with
                // SLEEP_WARNING. Sleep alone gives SLEEP.
                if (sleep == true && barring == true) {
                    statusCB = LicenseStatusCB.SLEEP_WARNING
                } else if (sleep == true) {
                    statusCB = LicenseStatusCB.SLEEP
                }
                // Suspension overrides every earlier monthly outcome.
                if (suspended == true) {
                    statusCB = LicenseStatusCB.SLEEP_SUSPEND
                }
            }
        } else if (duration == LicenseDuration.YEARLY) {
            statusCB = LicenseStatusCB.ACTIVE
            additional?.run {
                statusCB = LicenseStatusCB.ACTIVE
                // Only the yearly branch uses fourteenDaysWarning and expired. The sleep flag is
                // ignored here.
                if (barring == true || fourteenDaysWarning == true) {
                    statusCB = LicenseStatusCB.ACTIVE_WARNING
                }
                // Suspension outranks a warning. For example, barring=true with expired=true
                // yields ACTIVE_SUSPEND.
                if (suspended == true || expired == true) {
                    statusCB = LicenseStatusCB.ACTIVE_SUSPEND
                }
            }
        }

        return statusCB
    }

    companion object {
        const val FIELD_ID = "id"
        const val FIELD_DURATION = "duration"
        const val FIELD_CODE = "code"
        const val FIELD_STATUS = "status"
        const val FIELD_CREATED_AT = "createdAt"
        const val FIELD_EXPIRY_DATE = "expiryDate"
        const val FIELD_DEVICE_ID = "deviceId"
        const val FIELD_DEVICE_LOCATION = "deviceLocation"
        const val FIELD_TENANT_LICENSE_ID = "tenantLicenseId"
        const val FIELD_ADDITIONAL = "additional"
        const val FIELD_VALID_FROM = "validFrom"
    }
}
