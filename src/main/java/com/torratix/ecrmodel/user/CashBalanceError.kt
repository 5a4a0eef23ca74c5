/*
 * An open error type for cash balance failures, passing an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class CashBalanceError(message: String? = null): ECRError(message)
