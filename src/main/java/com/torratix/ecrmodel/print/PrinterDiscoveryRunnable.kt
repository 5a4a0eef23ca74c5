/*
 * Base for runnable printer discovery tasks. Subclasses report devices through addNewPrinter,
 * which keeps only printers that are absent from the registered list and not already found.
 */
package com.torratix.ecrmodel.print

import com.torratix.ecrmodel.entity.printer.PrinterDiscoveryEntity

abstract class PrinterDiscoveryRunnable(
    protected val printerDiscoveryCallback: DiscoveryCallback,
    private val registeredPrinters: List<PrinterDiscoveryEntity?>
): Runnable {

    protected val foundPrinters = mutableSetOf<PrinterDiscoveryEntity>()

    companion object {
        const val TAG = "PrinterDiscovery"
        const val NETWORK_LOOP_INTERVAL = 30_000L
        const val LOOP_INTERVAL = 5_000L
    }

    protected fun addNewPrinter(newPrinter: PrinterDiscoveryEntity) {
        if (printerIsNotRegistered(newPrinter) && !foundPrinters.contains(newPrinter)) {
            foundPrinters.add(newPrinter)
        }
    }

    /**
     * Linear scan that stops at the first registered entry equal to the candidate. Null entries
     * never match, and an empty list makes every printer count as new.
     */
    private fun printerIsNotRegistered(newPrinter: PrinterDiscoveryEntity): Boolean {
        var isNotRegistered = true
        var i = 0
        while (isNotRegistered && i < registeredPrinters.size) {
            isNotRegistered = registeredPrinters[i] != newPrinter
            i++
        }
        return isNotRegistered
    }
}
