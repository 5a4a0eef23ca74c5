package com.torratix.ecrmodel.reports

import com.torratix.ecrmodel.ECRError

/**
 * Ignores both the result and any error from a cash deposit.
 */
object CashDepositResultHandler : (Boolean?, ECRError?) -> Unit {
    override fun invoke(p1: Boolean?, p2: ECRError?) { }
}
