/*
 * Open error for warehouse document failures, with an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class WarehouseDocumentError(message: String? = null) : ECRError(message)
