/*
 * An open ECRError subtype for group failures, with an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class GroupError(message: String? = null) : ECRError(message)
