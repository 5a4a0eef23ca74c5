/*
 * Final step of the receipt chain, logging the elapsed milliseconds whether or not close reported
 * an error.
 */
package com.torratix.ecr.screenSettings.test

import android.util.Log

class ReceiptCloseLogHandler constructor(private val index: Int, private val startTime: Long) :
    (Error?) -> Unit {
    override fun invoke(e: Error?) {
        Log.d(
            "Generate",
            "$index close finished ${System.currentTimeMillis() - startTime}"
        )
    }
}
