/*
 * Distinct ECRError type for config sync failures, with an optional message.
 */
package com.torratix.ecrmodel.config

import com.torratix.ecrmodel.ECRError

class ConfigSyncServiceError(message: String? = null) : ECRError(message)
