package com.torratix.ecr.screenCashRegister.chargeDialog

/**
 * Callback used in setupPaymentMethods; hides the printer connection progress when called with false.
 */
internal class SetupPaymentMethodsProgressCallback(
    private val fragment: ChargeDialogFragment
) : (Boolean) -> Unit {
    /**
     * A true value is ignored; this callback only hides the progress indicator.
     */
    override fun invoke(shouldShow: Boolean) {
        if (!shouldShow) {
            fragment.hidePrinterConnectionProgress()
        }
    }
}
