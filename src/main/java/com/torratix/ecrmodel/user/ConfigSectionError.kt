/*
 * A final ECRError subtype for config section failures, with an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

class ConfigSectionError(message: String? = null) : ECRError(message)
