/*
 * Distinct ECRError type for config service failures, with an optional message.
 */
package com.torratix.ecrmodel.config

import com.torratix.ecrmodel.ECRError

class ConfigServiceError(message: String? = null) : ECRError(message)
