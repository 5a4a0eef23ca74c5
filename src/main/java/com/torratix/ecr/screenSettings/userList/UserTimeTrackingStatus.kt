/*
 * Names five time-tracking states, from clock-in and clock-out to lunch, break and other.
 */
package com.torratix.ecr.screenSettings.userList

enum class UserTimeTrackingStatus {
    CLOCK_IN,
    CLOCK_OUT,
    LUNCH_IN,
    BREAK_IN,
    OTHER_IN
}
