/*
 * Lets the user pick a start and an end date through two date dialogs while keeping the range in
 * order. The range starts out as the first day of the current month through the end of today. Each
 * pick is widened to the start or end of its day. If the new bound would invert the range, the
 * other bound is moved to match. onDateRangeSet then fires. maxDate is read only when a dialog is
 * built, so it must be set before pickStartDate or pickEndDate to take effect.
 */
package com.torratix.ecr.utils

import android.app.Activity
import android.app.DatePickerDialog
import java.util.Calendar
import java.util.Date

class DateRangePicker(private val themeResId: Int) {

    fun getStartDate() = startDate
    fun setStartDate(startDate: Date) { this.startDate = startDate }
    /**
     * The JVM accessor names are changed so they don't clash with the explicit getStartDate and
     * setStartDate above; the same holds for the other properties.
     */
    @get:JvmName("startDateValue") @set:JvmName("assignStartDate") var startDate: Date = DateUtils.getFirstDayOfCurrentMonth()
    fun getEndDate() = endDate
    fun setEndDate(endDate: Date) { this.endDate = endDate }
    @get:JvmName("endDateValue") @set:JvmName("assignEndDate") var endDate: Date = DateUtils.getEndOfDay(DateUtils.now())
    fun setOnDateRangeSet(onDateRangeSet: (() -> Unit)?) { this.onDateRangeSet = onDateRangeSet }
    @set:JvmName("assignOnDateRangeSet") var onDateRangeSet: (() -> Unit)? = null
    fun setMaxDate(maxDate: Date?) { this.maxDate = maxDate }
    @set:JvmName("assignMaxDate") var maxDate: Date? = null

    var startDateDialog: DatePickerDialog? = null
    var endDateDialog: DatePickerDialog? = null

    fun pickStartDate(activity: Activity) {
        val datePicker = Calendar.getInstance()
        // The dialog opens on the first day of the current month, not on today.
        startDateDialog = DatePickerDialog(
            activity, themeResId,
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                val calendar = Calendar.getInstance()
                calendar[Calendar.DAY_OF_MONTH] = day
                calendar[Calendar.MONTH] = month
                calendar[Calendar.YEAR] = year
                startDate = DateUtils.getStartOfDay(calendar.time)
                // For example, if the end is 5 March and 10 March is picked as the start, the end
                // becomes the end of 10 March.
                if (endDate < startDate) endDate = DateUtils.getEndOfDay(startDate)
                // This runs only after both bounds are settled, so the listener always sees an
                // ordered range.
                onDateRangeSet?.invoke()
            },
            datePicker.get(Calendar.YEAR), datePicker.get(Calendar.MONTH),
            1
        )
        // With no maxDate, the dialog uses its own default limit.
        maxDate?.let { startDateDialog?.datePicker?.maxDate = it.time }
        startDateDialog?.show()
    }

    fun pickEndDate(activity: Activity) {
        val datePicker = Calendar.getInstance()
        endDateDialog = DatePickerDialog(
            activity, themeResId,
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                val calendar = Calendar.getInstance()
                calendar[Calendar.DAY_OF_MONTH] = day
                calendar[Calendar.MONTH] = month
                calendar[Calendar.YEAR] = year
                endDate = DateUtils.getEndOfDay(calendar.time)
                // This mirrors the start picker: an end before the start pulls the start back to
                // the beginning of the end's day.
                if (endDate < startDate) startDate = DateUtils.getStartOfDay(endDate)
                onDateRangeSet?.invoke()
            },
            datePicker.get(Calendar.YEAR), datePicker.get(Calendar.MONTH),
            datePicker.get(Calendar.DAY_OF_MONTH)
        )
        maxDate?.let { endDateDialog?.datePicker?.maxDate = it.time }
        endDateDialog?.show()
    }
}
