package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import com.torratix.ecr.cro.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Resolves an in-progress PocketPOS payment of a previous receipt.
 * Waits up to 8 seconds for the last transaction info and completes the
 * previous receipt with it if one arrives; otherwise it clears the
 * in-progress flag and shows a warning.
 */
internal class PreviousPocketPosResolver(
    private val vm: PaymentResponseViewModel,
    private val previous: ReceiptEntity,
    private val cro: ChargeDialogFragmentCro,
    private val onResolved: (success: Boolean) -> Unit,
) {
    suspend fun resolve() {
        // A null payload means the 8000 ms timeout expired with no non-null transaction info.
        val payload = withTimeoutOrNull(8000L) {
            vm.lastTxInfo.filterNotNull().first()
        }
        // Cleared on both outcomes so a stale payload cannot be picked up by a later wait.
        vm.clearLastTxInfo()

        if (payload != null) {
            // Requires the previous receipt to have an id; a null id throws here.
            cro.completePreviousPocketPosReceipt(previous._id!!, payload)
            cro.resolvingPrevious = false
            // Both branches report false and dismiss the dialog, so the caller never continues the
            // current payment from here.
            onResolved(false)
            cro.dismiss()
        } else {
            // Clear the in-progress flag so a new payment can start.
            withContext(Dispatchers.IO) { cro.clearPocketPosInProgressFlag(previous._id) }
            val receiptNo = previous.openReceiptSequenceNumber
            // Without a sequence number the message is filled with the empty_string resource
            // instead.
            val msg = if (receiptNo != null) cro.getString(R.string.pocket_pos_lti_error_failed, receiptNo.toString())
            else cro.getString(R.string.pocket_pos_lti_error_failed, cro.getString(R.string.empty_string))
            Snack.build(cro.requireContext(), cro.dialog?.window)
                .setAboveDialogFooterElements()
                .setBackgroundColor(Snack.COLOR_WARNING)
                .setText(msg)
                .show()
            cro.resolvingPrevious = false
            onResolved(false)
            cro.dismiss()
        }
    }
}
