/*
 * An open error type for message failures, passing an optional message through.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class MessagesError(message: String? =null) : ECRError(message)
