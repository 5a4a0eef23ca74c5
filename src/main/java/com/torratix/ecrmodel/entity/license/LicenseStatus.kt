/*
 * Enumerates license activation states, each with a numeric id, a status string and an Android
 * string resource. The companion lookups resolve a state by string or by id. Both fall back to
 * INACTIVE when nothing matches, so they never return null.
 */
package com.torratix.ecrmodel.entity.license

import com.torratix.ecrmodel.R
import java.io.Serializable

enum class LicenseStatus(val id: Int, val status : String, val resId : Int) : Serializable {
    ACTIVE(0, "ACTIVE", R.string.license_state_active),
    INACTIVE(1, "INACTIVE", R.string.license_state_inactive);

    companion object {
        /**
         * Uses an exact, case-sensitive comparison, so "active" returns INACTIVE.
         */
        fun getByString(s: String): LicenseStatus {
            val licensesStatuss = values()
            var licensesStatus = INACTIVE
            var found = false
            for (i in licensesStatuss.indices) {
                licensesStatus = licensesStatuss[i]
                if (licensesStatus.status.contentEquals(s)) {
                    found = true
                    break
                }
            }
            if (!found) {
                return INACTIVE
            }
            return licensesStatus
        }

        /**
         * An id of 0 gives ACTIVE. An id of 1 gives INACTIVE, as does any unknown id such as -1 or
         * 7.
         */
        fun getById(id: Int): LicenseStatus {
            val licensesStatuss = values()
            var licensesStatus = INACTIVE
            var found = false
            for (i in licensesStatuss.indices) {
                licensesStatus = licensesStatuss[i]
                if (licensesStatus.id.equals(id)) {
                    found = true
                    break
                }
            }
            if (!found) {
                return INACTIVE
            }
            return licensesStatus
        }
    }
}
