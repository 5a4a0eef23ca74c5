/*
 * Distinct ECRError type for currency config section failures, with an optional message.
 */
package com.torratix.ecrmodel.config

import com.torratix.ecrmodel.ECRError

class CurrencyConfigSectionError(message: String? = null) : ECRError(message)
