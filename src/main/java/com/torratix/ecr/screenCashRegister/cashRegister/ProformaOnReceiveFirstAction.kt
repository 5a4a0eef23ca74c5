package com.torratix.ecr.screenCashRegister.cashRegister

import android.content.Context

/**
 * Either receive action switches the fragment into proforma mode.
 */
internal class ProformaOnReceiveFirstAction(private val fragment: OrderFragment) : (Context) -> Unit {
    override fun invoke(context: Context) {
        fragment.enterProformaMode()
    }
}
