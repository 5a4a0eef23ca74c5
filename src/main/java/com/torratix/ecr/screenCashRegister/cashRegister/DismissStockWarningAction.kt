/*
 * Confirm-dialog action that dismisses the stock warning dialog it was built with.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import com.torratix.ecr.views.ConfirmDialog

internal class DismissStockWarningAction(private val dialog: ConfirmDialog) : () -> Unit {

    override fun invoke() {
        dialog.dismiss()
    }
}
