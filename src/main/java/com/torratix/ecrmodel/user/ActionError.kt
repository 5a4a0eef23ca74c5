/*
 * An open error type that passes an optional message up to ECRError.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class ActionError(message: String? =null) : ECRError(message)
