/*
 * Holds one process-wide start time and logs the milliseconds elapsed since it was set.
 */
package com.torratix.ecrmodel.entity.receipt

import android.util.Log

/**
 * Logs how much time passed since the last reset, to time steps of a longer operation.
 */
object LogTime {
    private const val TAG = "LogTime"

    @Volatile
    private var start: Long = System.currentTimeMillis()

    fun reset() {
        start = System.currentTimeMillis()
    }

    fun logTime(message: String) {
        Log.d(TAG, "$message ${System.currentTimeMillis() - start} ms")
    }
}
