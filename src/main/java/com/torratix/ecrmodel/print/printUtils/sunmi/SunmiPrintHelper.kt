/*
 * Keeps the one printer service reference that printing code assigns and reads, and uses it to
 * pulse the cash drawer.
 */
package com.torratix.ecrmodel.print.printUtils.sunmi

import android.os.RemoteException
import android.util.Log

import com.torratix.ecrmodel.print.ESCCommands
import com.sunmi.peripheral.printer.SunmiPrinterService

/**
 * Holds the bound built-in printer service, shared by every printer instance; null until the
 * service connects.
 */
object SunmiPrintHelper {
    private const val TAG = "SunmiPrintHelper"

    var sunmiPrinterService: SunmiPrinterService? = null

    /**
     * Kicks the cash drawer connected to the built-in printer with the ESC/POS drawer pulse (pin 2,
     * 120 ms on, 160 ms off). Does nothing while no service is bound.
     */
    fun openCashBox() {
        try {
            // The ?. call skips the kick while the service is null. A RemoteException from the
            // binder call is logged rather than thrown, so a failed kick never interrupts the
            // caller.
            sunmiPrinterService?.sendRAWData(ESCCommands.generatePulse(0L, 60L, 80L), null)
        } catch (e: RemoteException) {
            Log.e(TAG, "Opening the cash drawer failed", e)
        }
    }
}
