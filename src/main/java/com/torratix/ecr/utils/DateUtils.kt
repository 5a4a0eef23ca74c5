/*
 * Builds date bounds with a Calendar in the device's default time zone and locale. The start and
 * the end of a day together cover that whole day, both ends included, down to the millisecond.
 */
package com.torratix.ecr.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Day and month bounds in the device time zone, for date range filters.
 */
object DateUtils {

    private const val CUSTOM_DATE_FORMAT = "dd.MM.yyyy"

    fun now(): Date = Date()

    /**
     * Midnight (00:00:00.000) of the given day.
     */
    fun getStartOfDay(date: Date): Date {
        // The date is copied into a fresh calendar, and a new Date is returned, so the argument
        // itself is left unchanged.
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.time
    }

    /**
     * The last millisecond (23:59:59.999) of the given day.
     */
    fun getEndOfDay(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999
        return calendar.time
    }

    /**
     * Start of day 1 of the current month.
     */
    fun getFirstDayOfCurrentMonth(): Date {
        val calendar = Calendar.getInstance()
        // Only the day of the month changes here; getStartOfDay then zeroes the current time of
        // day, so on any day of a month the result is the 1st at 00:00:00.000.
        calendar[Calendar.DAY_OF_MONTH] = 1
        return getStartOfDay(calendar.time)
    }

    fun getCustomDateString(date: Date): String {
        // A new formatter is made on every call because SimpleDateFormat keeps state while it
        // formats and cannot be shared between threads; the text is a two-digit day, a two-digit
        // month and a four-digit year.
        return SimpleDateFormat(CUSTOM_DATE_FORMAT, Locale.getDefault()).format(date)
    }
}
