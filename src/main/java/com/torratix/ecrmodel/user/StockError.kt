/*
 * An open ECRError subtype for stock failures, with an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class StockError( message: String? =null) : ECRError(message)
