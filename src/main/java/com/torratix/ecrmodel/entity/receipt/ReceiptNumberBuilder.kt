/*
 * Defines how closed receipt numbers are built, and works out the reset period the numbers restart
 * in. Implementers supply the number builder and the two counters, one for normal mode and one for
 * training mode. The default methods turn the chosen reset period into the start of the current
 * period and the start of the next one.
 */
package com.torratix.ecrmodel.entity.receipt

import android.content.Context
import com.torratix.ecrmodel.R
import java.util.Calendar
import java.util.Date

/**
 * Builds closed receipt numbers and tells the period in which the closed receipt sequence runs
 * before it starts again from 1.
 */
interface ReceiptNumberBuilder {

    enum class ResetPeriod(private val textId: Int) {
        NONE(R.string.reset_period_none),
        YEARLY(R.string.reset_period_yearly);

        /**
         * Until a context is set, the enum name is returned, such as YEARLY.
         */
        override fun toString(): String = context?.getString(textId) ?: name

        companion object {
            /**
             * A single context held in the companion serves the texts of every period.
             */
            private var context: Context? = null

            /**
             * Sets the context whose texts name the periods (e.g. in a spinner).
             */
            fun setResetPeriodContext(context: Context) {
                // The application context is kept where one exists, so the static field does not
                // hold an activity.
                this.context = context.applicationContext ?: context
            }
        }
    }

    var resetPeriod: ResetPeriod

    /**
     * Each call is expected to return the next number in the sequence; the training counter is
     * kept separate from the normal one.
     */
    var nextClosedReceiptSequenceNumber: () -> Int

    var nextClosedReceiptSequenceNumberTrainingMode: () -> Int

    fun build(receipt: ReceiptEntity): String

    /**
     * Start of the reset period containing currentDate; the epoch when numbers are never reset.
     */
    fun getLastResetDate(currentDate: Date = Date()): Date {
        return when (resetPeriod) {
            // With no reset, the epoch comes before every receipt date, so the sequence covers all
            // receipts.
            ResetPeriod.NONE -> Date(0)
            ResetPeriod.YEARLY -> startOfYear(currentDate, 0)
        }
    }

    /**
     * Start of the reset period following the one containing currentDate; the farthest date
     * when numbers are never reset.
     */
    fun getNextResetDate(currentDate: Date = Date()): Date {
        return when (resetPeriod) {
            // With no reset, Long.MAX_VALUE is the latest date Date can hold, so the next reset is
            // never reached.
            ResetPeriod.NONE -> Date(Long.MAX_VALUE)
            ResetPeriod.YEARLY -> startOfYear(currentDate, 1)
        }
    }

    /**
     * Returns January 1 at 00:00 in the default time zone, moved by yearsToAdd. For a date in
     * mid-year, 0 gives the start of that year and 1 the start of the next year.
     */
    private fun startOfYear(date: Date, yearsToAdd: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.MONTH, Calendar.JANUARY)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.YEAR, yearsToAdd)
        return calendar.time
    }
}
