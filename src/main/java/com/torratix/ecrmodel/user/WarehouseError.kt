/*
 * Open error for warehouse failures, passing an optional message on.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class WarehouseError(message: String? = null) : ECRError(message)
