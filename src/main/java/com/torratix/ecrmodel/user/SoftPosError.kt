/*
 * An open error type for SoftPos failures, passing an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class SoftPosError(message: String? =null) : ECRError(message)
