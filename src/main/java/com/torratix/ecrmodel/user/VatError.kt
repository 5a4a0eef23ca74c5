/*
 * Final error type for VAT failures, passing an optional message on.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

class VatError(message: String? = null) : ECRError(message)
