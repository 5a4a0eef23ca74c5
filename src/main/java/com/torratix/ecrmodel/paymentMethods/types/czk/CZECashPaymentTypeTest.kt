/*
 * Rounds a cash payment price to whole units, half up, and reports the rounding error as rounded
 * minus original; for example, 12.50 becomes 13 with error 0.50, and 12.49 becomes 12 with error
 * -0.49.
 */
package com.torratix.ecrmodel.paymentMethods.types.czk

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.paymentMethods.types.CashPaymentType

import java.math.BigDecimal
import java.math.RoundingMode

class CZECashPaymentTypeTest(model: Model) : CashPaymentType(model){

    override fun getPaymentPrice(price: BigDecimal) : BigDecimal {
        var amount = price

        amount = amount.setScale(0, RoundingMode.HALF_UP)

        return amount
    }

    override fun getPaymentPriceError(price: BigDecimal) = getPaymentPrice(price).subtract(price)

}
