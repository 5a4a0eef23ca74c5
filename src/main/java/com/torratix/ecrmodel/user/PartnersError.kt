/*
 * An open ECRError subtype for partner failures, with an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class PartnersError(message: String? = null) : ECRError(message)
