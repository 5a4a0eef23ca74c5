package com.torratix.ecrmodel.print

import android.content.Context
import android.util.Log

import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.printer.PrinterDiscoveryEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntity

/**
 * Runs the Bluetooth, USB, network and integrated printer discoveries side by side, each on its
 * own thread. onStart is reported before they start and onFinish once all of them have ended or
 * this thread is interrupted, which interrupts them too.
 */
class DiscoverPrintersThread(
    private val context: Context?,
    private val callback: DiscoveryCallback,
    registeredPrinters: List<PrinterEntity>
) : Thread("PRINTER_DISCOVERY_THREAD") {

    private val registered: List<PrinterDiscoveryEntity> = registeredPrinters.map { PrinterDiscoveryEntity(it) }

    override fun run() {
        callback.onStart()
        val networkPrinterName = context?.getString(R.string.lbl_printer) ?: NETWORK_PRINTER_NAME
        val discoveries = listOf(
            BluetoothPrinterDiscovery(callback, registered.toMutableList()),
            USBPrinterDiscovery(context, callback, registered),
            NetworkPrinterDiscovery(context, callback, registered, networkPrinterName),
            IntegratedPrinterDiscovery(context, callback, registered)
        )
        val threads = discoveries.map { discovery ->
            Thread {
                // The discoveries sleep between scans, so an interrupt ends them with an
                // InterruptedException; that is the normal way to stop them.
                try {
                    discovery.run()
                } catch (e: InterruptedException) {
                    Log.d(PrinterDiscoveryRunnable.TAG, "${discovery.javaClass.simpleName} stopped")
                }
            }
        }
        threads.forEach { it.start() }
        try {
            threads.forEach { it.join() }
        } catch (e: InterruptedException) {
            threads.forEach { it.interrupt() }
        }
        callback.onFinish()
    }

    companion object {
        private const val NETWORK_PRINTER_NAME = "Printer"
    }
}
