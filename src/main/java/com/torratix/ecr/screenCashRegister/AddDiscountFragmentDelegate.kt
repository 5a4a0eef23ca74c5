/*
 * Callback that receives a dialog's amount discount, percentage discount and receipt id, each
 * nullable, when it closes.
 */
package com.torratix.ecr.screenCashRegister

import com.torratix.ecrmodel.EntityId
import java.math.BigDecimal

interface AddDiscountFragmentDelegate {
    fun onDialogClosed(amountDiscount: BigDecimal?, percentageDiscount: BigDecimal?, receiptId: EntityId?)
}
