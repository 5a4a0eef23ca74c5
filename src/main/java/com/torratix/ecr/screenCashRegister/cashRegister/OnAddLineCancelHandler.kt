/*
 * Cancel callback that reports false to the optional completion, when one is given.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

internal class OnAddLineCancelHandler(
        private val completion: ((Boolean) -> Unit)?
) : () -> Unit {

    override fun invoke() {
        completion?.invoke(false)
    }
}
