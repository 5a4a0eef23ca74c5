/*
 * Open error for user time tracking failures, with an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class UserTimeTrackingError(message: String? = null) : ECRError(message)
