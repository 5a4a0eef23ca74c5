package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

/**
 * Base for price change failures; open for more specific subclasses.
 */
open class PriceChangeError(message: String? = null):ECRError(message)
