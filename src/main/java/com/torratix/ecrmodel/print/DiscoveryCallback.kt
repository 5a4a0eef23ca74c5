package com.torratix.ecrmodel.print

import com.torratix.ecrmodel.entity.printer.PrinterDiscoveryEntity

/**
 * Receives the results of printer discovery. Calls come from discovery threads, not from the main
 * thread.
 */
interface DiscoveryCallback {
    /**
     * The printers found so far by one discovery, without those already registered.
     */
    fun reportPrinters(foundPrinters: Set<PrinterDiscoveryEntity>)

    /**
     * One of the [PrinterDiscoveryErrorCodes] ids.
     */
    fun reportError(errorCode: Int)

    fun onStart()

    fun onFinish()
}
