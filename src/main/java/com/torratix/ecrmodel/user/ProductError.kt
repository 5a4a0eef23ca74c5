package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

/**
 * Base for product failures; open for more specific subclasses.
 */
open class ProductError(message: String? = null): ECRError(message)
