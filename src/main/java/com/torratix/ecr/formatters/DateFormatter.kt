/*
 * Turns Date values into display strings, either through fixed SimpleDateFormat patterns chosen by
 * DateFormats or through Android DateUtils. It also converts UTC timestamp strings into the
 * DATETIME layout for a given time zone. Each conversion parses the input with a formatter set to
 * UTC and formats the result with a second formatter set to the target zone. Input of the wrong
 * length, or input that fails to parse, comes back unchanged.
 */
package com.torratix.ecr.formatters

import android.content.Context
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class DateFormatter {

    fun format(date: Date, format: DateFormats): String {
        return getSimpleDateFormat(format).format(date)
    }

    /**
     * Builds a new SimpleDateFormat on each call with the default locale, so a caller can set its
     * time zone without affecting any other formatter.
     */
    private fun getSimpleDateFormat(format: DateFormats): SimpleDateFormat {
        val dateFormat = when (format) {
            DateFormats.DATE_SHORT -> "dd.MM"
            DateFormats.DATE_LONG -> "dd.MM.yyyy"
            DateFormats.TIME_SHORT -> "HH:mm"
            DateFormats.TIME_LONG -> "HH:mm:ss"
            DateFormats.DATETIME -> "dd.MM.yyyy HH:mm:ss"
            DateFormats.DATETIME_SHORT -> "dd.MM.yyyy HH:mm"
            DateFormats.ZULU_TIME_UTC -> "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            DateFormats.SOFTPOS_TIME_UTC -> "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXX"
            DateFormats.MONTH_YEAR -> "MM.yyyy"
        }
        return SimpleDateFormat(dateFormat, Locale.getDefault())
    }

    fun formatLongDateTime(context: Context, date: Date): String {
        return DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_24HOUR or DateUtils.FORMAT_SHOW_DATE)
    }

    fun formatShortDateTime(context: Context, date: Date): String {
        // Uses the same flags as formatLongDateTime plus FORMAT_NUMERIC_DATE, so the date part is
        // shown as numbers.
        return DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_24HOUR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE)
    }

    fun formatShortDate(context: Context, date: Date): String {
        return DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE)
    }

    fun formatUtcZuluToDefaultDateTime(dateTime: String, timezoneId: String): String {
        // A string in the ZULU_TIME_UTC layout is exactly 24 characters long, and any other length
        // is returned as is.
        if (dateTime.length != 24) return dateTime

        val defaultFormat = getSimpleDateFormat(DateFormats.DATETIME)
        val dateFormat = getSimpleDateFormat(DateFormats.ZULU_TIME_UTC)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        defaultFormat.timeZone = TimeZone.getTimeZone(timezoneId)
        return try {
            defaultFormat.format(dateFormat.parse(dateTime))
        } catch (e: Exception) {
            dateTime
        }
    }

    fun formatUtcSoftPosToDefaultDateTime(dateTime: String, timezoneId: String): String {
        // A string in the SOFTPOS_TIME_UTC layout is 33 characters long: 20 up to and including
        // the dot, seven fraction digits, and a six-character offset such as +01:00.
        if (dateTime.length != 33) return dateTime

        val defaultFormat = getSimpleDateFormat(DateFormats.DATETIME)
        // The SSSSSSS field is read as milliseconds, so only the first three fraction digits are
        // kept, zero-padded to seven, to give the millisecond count.
        val dateFormat = getSimpleDateFormat(DateFormats.SOFTPOS_TIME_UTC)
        // For example, fraction digits 1234567 become 0000123, which parses as 123 milliseconds.
        val millisDateTime = dateTime.substring(0, 20) + "0000" + dateTime.substring(20, 23) + dateTime.substring(27)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        defaultFormat.timeZone = TimeZone.getTimeZone(timezoneId)
        return try {
            defaultFormat.format(dateFormat.parse(millisDateTime))
        } catch (e: Exception) {
            dateTime
        }
    }
}
