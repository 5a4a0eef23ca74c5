/*
 * Closes the SoftPOS dialog first, then runs the confirm callback if one was given.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import com.torratix.ecr.views.SoftPosDialog

internal class SoftPosConfirmAction(
    private val dialog: SoftPosDialog,
    private val onConfirm: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        onConfirm?.invoke()
    }
}
