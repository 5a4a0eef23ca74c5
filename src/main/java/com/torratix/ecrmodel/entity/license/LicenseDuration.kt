/*
 * Lists the two license billing periods, each with a numeric id, a type string and an Android
 * string resource for display, and resolves a duration from its type string.
 */
package com.torratix.ecrmodel.entity.license

import com.torratix.ecrmodel.R
import java.io.Serializable

enum class LicenseDuration(val id: Int, val type: String, val resId: Int) : Serializable {
    YEARLY(0, "YEARLY", R.string.license_type_yearly),
    MONTHLY(1, "MONTHLY", R.string.license_type_monthly);

    companion object {
        /**
         * Scans every value for an exact, case-sensitive type match. Any miss, such as "monthly"
         * or "WEEKLY", returns YEARLY rather than failing.
         */
        fun getByString(s: String): LicenseDuration {
            val licenseTypes = LicenseDuration.values()
            var licenseType = YEARLY
            var found = false
            for (i in licenseTypes.indices) {
                licenseType = licenseTypes[i]
                if (licenseType.type.contentEquals(s)) {
                    found = true
                    break
                }
            }
            if (!found) {
                return YEARLY
            }
            return licenseType
        }
    }
}
