/*
 * Computes the next closed-receipt sequence number as the provider's last number plus one, and
 * restarts the reset period when a one-shot flag in shared preferences is set.
 */
package com.torratix.ecrmodel.entity.receipt

import android.content.Context
import com.torratix.ecrmodel.Model

internal class NextClosedReceiptSequenceNumber(private val model: Model, private val provider: ReceiptProvider) : () -> Int {

    override fun invoke(): Int {

        val prefs = model.getSharedPreferences("reset_receipt_counter", Context.MODE_PRIVATE)
        val resetReceiptCounter = prefs.getBoolean("reset_receipt_counter", false)

        // The reset request is consumed once
        if (resetReceiptCounter)
            prefs.edit().putBoolean("reset_receipt_counter", false).apply()

        val lastNumber = provider.getLastClosedReceiptSequenceNumberInResetPeriod(resetReceiptCounter)
        // For example, a last number of 41 yields 42.
        return lastNumber + 1
    }
}
