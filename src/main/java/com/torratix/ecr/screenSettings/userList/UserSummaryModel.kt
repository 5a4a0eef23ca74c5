/*
 * One summary row: a date with break and worked totals as HH:MM text.
 */
package com.torratix.ecr.screenSettings.userList

import java.util.Date

data class UserSummaryModel(
    val date: Date,
    val breakSum: String,
    val total: String
)
