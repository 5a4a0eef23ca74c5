/*
 * A function object that ignores the Context it receives and calls enterProformaMode on the
 * fragment it was built with.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import android.content.Context

/**
 * Switches the fragment into proforma mode when the proforma broadcast names no id and an empty
 * proforma starts; it behaves exactly like [EnterProformaModeOnProformaIdAction].
 */
internal class EnterProformaModeOnNewProformaAction(private val fragment: OrderFragment) : (Context) -> Unit {
    override fun invoke(context: Context) {
        fragment.enterProformaMode()
    }
}
