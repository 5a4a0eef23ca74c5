/*
 * Computes the next training-mode receipt number as the provider's last training number plus one,
 * honouring a one-shot reset flag kept in its own preferences file.
 */
package com.torratix.ecrmodel.entity.receipt

import android.content.Context
import com.torratix.ecrmodel.Model

internal class NextClosedReceiptSequenceNumberTrainingMode(private val model: Model, private val provider: ReceiptProvider) : () -> Int {

    override fun invoke(): Int {

        val prefs = model.getSharedPreferences("reset_training_receipt_counter", Context.MODE_PRIVATE)
        val resetReceiptCounter = prefs.getBoolean("reset_training_receipt_counter", false)

        // The reset request is consumed once
        if (resetReceiptCounter)
            prefs.edit().putBoolean("reset_training_receipt_counter", false).apply()

        // The flag value read before clearing is passed on, so only this call sees the reset; a
        // last number of 7 gives 8.
        val lastNumber = provider.getLastClosedReceiptSequenceNumberInTrainingMode(resetReceiptCounter)
        return lastNumber + 1
    }
}
