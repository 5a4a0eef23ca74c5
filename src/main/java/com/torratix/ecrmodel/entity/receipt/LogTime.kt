package com.torratix.ecrmodel.entity.receipt

import android.util.Log

/**
 * Logs how many milliseconds have passed since the last reset, for rough timing of slow steps.
 */
object LogTime {
    private const val TAG = "LogTime"
    private var startTime = System.currentTimeMillis()

    fun reset() {
        startTime = System.currentTimeMillis()
    }

    fun logTime(message: String) {
        Log.d(TAG, "$message ${System.currentTimeMillis() - startTime} ms")
    }
}
