package com.torratix.ecr.cro.screenCashRegister.chargeDialog

// No-op callback used when handling a payment response.
internal object IgnoreBooleanResult : (Boolean) -> Unit {
    /**
     * Discards the result and always returns Unit.
     */
    override fun invoke(value: Boolean) = Unit
}
