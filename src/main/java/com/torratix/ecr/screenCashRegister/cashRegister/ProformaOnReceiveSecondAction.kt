package com.torratix.ecr.screenCashRegister.cashRegister

import android.content.Context

/**
 * Behaves exactly like the first action.
 */
internal class ProformaOnReceiveSecondAction(private val fragment: OrderFragment) : (Context) -> Unit {
    override fun invoke(context: Context) {
        fragment.enterProformaMode()
    }
}
