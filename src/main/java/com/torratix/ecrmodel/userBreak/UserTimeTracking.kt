/*
 * Holds time marks for the user referenced by userId as nullable Dates. It records clock-in start
 * and end, start and end pairs for lunch, a break and other, and creation and update times.
 */
package com.torratix.ecrmodel.userBreak

import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable
import java.util.Date

class UserTimeTracking(
        var userId: String? = null,
        var created_at: Date? = null,
        var updated_at: Date? = null,
        var clockInStart: Date? = null,
        var clockInEnd: Date? = null,
        var lunchStart: Date? = null,
        var lunchEnd: Date? = null,
        var breakStart: Date? = null,
        var breakEnd: Date? = null,
        var otherStart: Date? = null,
        var otherEnd: Date? = null
        ) : Entity(), Serializable {


}
