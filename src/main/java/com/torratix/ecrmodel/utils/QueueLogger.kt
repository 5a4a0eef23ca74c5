/*
 * Writes each anomaly to logcat first, then to Crashlytics as a breadcrumb, a per-key custom value
 * and a non-fatal report, and flushes pending reports at once.
 */
package com.torratix.ecrmodel.utils

import android.os.Build
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Centralized logging + Crashlytics reporting utility for queue infrastructure.
 * Call `QueueLogger.logError(TAG, message, throwable, data)` to record queue-related anomalies.
 */
object QueueLogger {
    const val TAG = "QueueLogger"
    fun logError(key: String, message: String, throwable: Throwable? = null, data: Map<String, Any?> = emptyMap()) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        Log.e(TAG, "[QueueLogger] $message ${if (data.isEmpty()) "" else data.toString()}", throwable)
        try {
            val payload = mutableMapOf<String, Any?>(
                    "message" to message,
                    "device" to Build.MODEL,
                    "sdkInt" to Build.VERSION.SDK_INT,
                    "thread" to Thread.currentThread().name,
                    "timestamp" to System.currentTimeMillis()
            )
            // Caller data is merged last, so its entries overwrite the built-in message, device,
            // sdkInt, thread or timestamp keys.
            payload.putAll(data)
            crashlytics.log("[QueueLogger] $message")
            // Each custom key holds one value, so a later call with the same key replaces the
            // earlier payload string.
            crashlytics.setCustomKey("queue_report_$key", payload.toString())
            if (throwable != null) crashlytics.recordException(throwable) else crashlytics.recordException(Exception(message))
            crashlytics.sendUnsentReports()
        } catch (_: Exception) {
            // swallow
        }
    }
}
