/*
 * A final ECRError subtype for currency failures, carrying an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

class CurrencyError(message: String? = null): ECRError(message)
