/*
 * Holds the fragment and puts it into proforma mode when invoked; the Context argument is not
 * used.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import android.content.Context

/**
 * Switches the fragment into proforma mode when the proforma broadcast names a proforma id.
 */
internal class EnterProformaModeOnProformaIdAction(private val fragment: OrderFragment) : (Context) -> Unit {
    override fun invoke(context: Context) {
        fragment.enterProformaMode()
    }
}
