/*
 * Forwards a foreground-start request to the print service, passing the id, notification and flags
 * unchanged.
 */
package com.torratix.ecr.cro

import android.app.Notification
import com.torratix.ecrmodel.print.EcrPrintService

object ForegroundServiceCompat {
    fun startForeground(service: EcrPrintService, id: Int, notification: Notification, flags: Int) {
        service.startForeground(id, notification, flags)
    }
}
