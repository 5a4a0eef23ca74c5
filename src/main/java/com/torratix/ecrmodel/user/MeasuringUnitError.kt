/*
 * A final ECRError subtype for measuring unit failures, with an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

class MeasuringUnitError(message: String? = null): ECRError(message)
