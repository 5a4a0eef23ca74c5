/*
 * An open error type for table failures, passing an optional message through.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class TablesError(message: String? = null): ECRError(message)
