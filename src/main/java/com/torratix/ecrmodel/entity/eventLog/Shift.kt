/*
 * Pairs the events that open and close a shift; either may be absent.
 */
package com.torratix.ecrmodel.entity.eventLog

import java.io.Serializable

data class Shift (
        val shiftOpenEvent: EventLogEntity? = null,
        val shiftCloseEvent: EventLogEntity? = null
    ) : Serializable
