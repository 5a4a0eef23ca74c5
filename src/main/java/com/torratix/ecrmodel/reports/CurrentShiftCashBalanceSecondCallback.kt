/*
 * Forwards a shift cash balance unchanged to the completion given at construction.
 */
package com.torratix.ecrmodel.reports

import java.math.BigDecimal

class CurrentShiftCashBalanceSecondCallback(
        private val completion: (BigDecimal) -> Unit
) : (BigDecimal) -> Unit {
    override fun invoke(balance: BigDecimal) {
        completion(balance)
    }
}
