/*
 * Distinct ECRError type for base currency change failures, with an optional message.
 */
package com.torratix.ecrmodel.config

import com.torratix.ecrmodel.ECRError

class ModifyBaseCurrencyError(message: String? = null) : ECRError(message)
