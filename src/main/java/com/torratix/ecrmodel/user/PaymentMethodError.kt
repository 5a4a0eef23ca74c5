/*
 * A final ECRError subtype for payment method failures, with an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

class PaymentMethodError(message: String? = null) : ECRError(message)
