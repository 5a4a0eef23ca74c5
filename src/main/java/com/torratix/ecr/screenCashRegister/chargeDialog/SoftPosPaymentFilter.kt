/*
 * Matches split parts paid by one fixed method name, or by any Card-type method once the licence
 * unlocks card payments. A null method never matches.
 */
package com.torratix.ecr.screenCashRegister.chargeDialog

import com.torratix.ecrmodel.config.entities.SplitAmountProcessData

class SoftPosPaymentFilter(
    private val fragment: ChargeDialogFragment
) : (SplitAmountProcessData) -> Boolean {
    override fun invoke(method: SplitAmountProcessData): Boolean {
        return method.paymentMethod?.name == "A1 PocketPOS" ||
            (method.paymentMethod?.type == "Card" &&
                fragment.ecrModel.configService.config.licence.pocketPosCardPaymentUnlocked() == true)
    }
}
