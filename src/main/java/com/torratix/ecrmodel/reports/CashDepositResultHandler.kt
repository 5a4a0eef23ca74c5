/*
 * Result handler for a cash deposit; it ignores both the success flag and the error.
 */
package com.torratix.ecrmodel.reports

import com.torratix.ecrmodel.ECRError

object CashDepositResultHandler : (Boolean?, ECRError?) -> Unit {
    override fun invoke(success: Boolean?, error: ECRError?) { }
}
