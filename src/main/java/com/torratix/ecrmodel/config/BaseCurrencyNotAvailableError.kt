/*
 * Signals that a base currency is unavailable, with an optional message passed to ECRError.
 */
package com.torratix.ecrmodel.config

import com.torratix.ecrmodel.ECRError

class BaseCurrencyNotAvailableError(message: String? = null) : ECRError(message)
