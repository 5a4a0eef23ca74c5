/*
 * Enumerates license states, each pairing a numeric id, a type string equal to the constant's name
 * and a string resource for display. Ids run from 0 to 6 in declaration order, so each id also
 * equals the constant's ordinal, and UNKNOWN is the last constant.
 */
package com.torratix.ecrmodel.entity.license

import com.torratix.ecrmodel.R
import java.io.Serializable

enum class LicenseStatusCB(val id: Int, val type: String, val resId: Int) : Serializable {
    ACTIVE(
        0,
        "ACTIVE",
        R.string.license_status_cb_active
    ),
    ACTIVE_SUSPEND(
        1,
        "ACTIVE_SUSPEND",
        R.string.license_status_cb_active_suspend
    ),
    ACTIVE_WARNING(
        2,
        "ACTIVE_WARNING",
        R.string.license_status_cb_active_warning
    ),
    SLEEP(
        3,
        "SLEEP",
        R.string.license_status_cb_sleep
    ),
    SLEEP_SUSPEND(
        4,
        "SLEEP_SUSPEND",
        R.string.license_status_cb_sleep_suspend
    ),
    SLEEP_WARNING(
        5,
        "SLEEP_WARNING",
        R.string.license_status_cb_sleep_warning
    ),
    UNKNOWN(
        6,
        "UNKNOWN",
        R.string.license_status_cb_unknown
    )
}
