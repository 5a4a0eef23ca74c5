/*
 * Gates the Pocket POS charge on a user confirmation. A declined confirmation reports false, and
 * an accepted one first marks the current order as in progress. Only if that marking succeeds does
 * it request a token, passing all its data to FirebaseTokenHandler, which owns the callback from
 * then on.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import com.torratix.ecr.cro.R
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import java.math.BigDecimal

class HashCheckPaymentHandler(
    private val callback: (Boolean) -> Unit,
    private val cro: ChargeDialogFragmentCro,
    private val receipt: ReceiptEntity,
    private val softPosSplitAmount: BigDecimal,
    private val paymentMethod: PaymentMethod,
) : (Boolean) -> Unit {

    override fun invoke(isConfirmed: Boolean) {
        if (!isConfirmed) {
            callback(false)
            return
        }

        // Try to mark in-progress now; if that fails, report the error and return.
        if (!cro.tryMarkCurrentPocketPosInProgressOrDefer(cro.orderId)) {
            cro.showSoftPosDialog(cro.getString(R.string.pocket_pos_lti_error_failed))
            callback(false)
            return
        }

        cro.getFirebaseToken(FirebaseTokenHandler(cro, callback, receipt, softPosSplitAmount, paymentMethod))
    }
}
