/*
 * Schedules a daily wake-up alarm that broadcasts a stock-update intent to this receiver. When
 * that broadcast arrives, it starts the application's stock update service unless the service
 * reports it was already updated today. scheduleStockUpdate is the entry point: it builds the
 * intent, looks for a matching pending broadcast, and registers a new repeating alarm only when
 * none exists, so repeated calls do not stack alarms.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.torratix.ecr.Application
import java.util.Calendar
import java.util.Date

class StockAlarmReceiver : BroadcastReceiver() {

    /**
     * Both values are part of the intent used to look up and create the pending intent, so
     * changing either stops scheduleStockUpdate from finding an alarm registered with the old
     * values.
     */
    object Broadcasts {
        const val ACTION_STOCK_UPDATE = "com.torratix.ecr.ACTION_STOCK_UPDATE"
        const val CATEGORY_STOCK_UPDATE = "com.torratix.ecr.CATEGORY_STOCK_UPDATE"
    }

    companion object {
        const val TAG = "StockAlarmReceiver"

        fun scheduleStockUpdate(context: Context) {

            val stockAlarmIntent = Intent(context, StockAlarmReceiver::class.java).apply {
                addCategory(Broadcasts.CATEGORY_STOCK_UPDATE)
                action = Broadcasts.ACTION_STOCK_UPDATE
            }

            if (!doesStockAlarmExists(stockAlarmIntent, context))
                createStockAlarm(stockAlarmIntent, context)
        }

        /**
         * With FLAG_NO_CREATE, getBroadcast returns null instead of creating anything, so a
         * non-null result means a pending broadcast already exists with request code 0 and an
         * intent equal by action, category and component.
         */
        private fun doesStockAlarmExists(intent: Intent, context: Context) =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null


        private fun createStockAlarm(intent: Intent, context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            // Uses the same request code and intent as the existence check, so later calls to
            // scheduleStockUpdate find this pending intent and skip scheduling.
            val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // Daily at midnight
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)

            // If the alarm service is unavailable, nothing is scheduled. RTC_WAKEUP wakes the
            // device at that wall-clock time, and INTERVAL_DAY repeats it every 24 hours.
            am?.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, pi)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("STOCK_UPDATE", "stock_update_receiver_triggered ${Date()}")

        when {
            // Any other action is ignored, and nothing happens if the context, the Application
            // subclass, its model or the service is missing.
            intent?.action == Broadcasts.ACTION_STOCK_UPDATE -> {
                (context?.applicationContext as? Application)?.ecrModel?.stockUpdateService?.let { stockUpdateService ->
                    if (stockUpdateService.isUpdatedToday().not())
                        (context.applicationContext as? Application)?.ecrModel?.stockUpdateService?.start()
                }
            }
        }
    }
}
