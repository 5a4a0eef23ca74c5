/*
 * An open error type for event log failures, passing an optional message.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.ECRError

open class EventLogError(message: String? =null) : ECRError(message)
