/*
 * Names the date and time layouts that DateFormatter maps to patterns.
 */
package com.torratix.ecr.formatters

enum class DateFormats {
    DATE_SHORT,
    DATE_LONG,
    DATETIME,
    DATETIME_SHORT,
    TIME_SHORT,
    TIME_LONG,
    ZULU_TIME_UTC,
    SOFTPOS_TIME_UTC,
    MONTH_YEAR
}
