/*
 * Open base error for user failures, passing an optional message on.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class UserError(message: String? = null) : ECRError(message)
