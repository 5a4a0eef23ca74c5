/*
 * Opens the connection to the model's primary printer off the calling thread. A single handler
 * thread, started on construction, runs each open request in turn, and the result is then posted
 * back to the caller's looper, or to the main looper if the caller has none. The completion gets
 * the connection state read after opening; with no primary printer it gets false.
 */
package com.torratix.ecr.print

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.BluetoothPrinter
import com.torratix.ecrmodel.print.Printer
import com.torratix.ecrmodel.print.UsbPrinter

class PrinterConnectionChecker(private val model: Model, private val context: Context) {

    private val handlerThread = HandlerThread("PRINTER_CONNECTION_HANDLER_THREAD")
    init {
        handlerThread.start()
    }

    val primaryPrinter: PrinterEntity?
        get() = model.printerProvider.getPrimaryPrinter()

    fun connectPrimaryPrinter(completion: (Boolean) -> Unit) {
        // Captured before posting so that the completion runs back on the thread that asked.
        val handlerCallerLooper = Looper.myLooper() ?: Looper.getMainLooper()

        val printer = primaryPrinter?.let { Printer.get(context, it) }
        when (printer) {
            is BluetoothPrinter -> {
                    Handler(handlerThread.looper).post {
                        printer?.openConnection()
                        Handler(handlerCallerLooper).post {
                            completion.invoke(printer?.isConnected() ?: false)
                        }
                    }
            }
            is UsbPrinter -> {
                    Handler(handlerThread.looper).post {
                        (printer as? UsbPrinter)?.openConnectionWithCompletion { _ ->
                            Handler(handlerCallerLooper).post {
                                completion.invoke(printer?.isConnected() ?: false)
                            }
                        }
                    }
            }
            else -> {
                    Handler(handlerThread.looper).post {
                        printer?.openConnection()
                        Handler(handlerCallerLooper).post {
                            completion.invoke(printer?.isConnected() ?: false)
                        }
                    }
            }
        }
    }

    fun isUsbPrinter(): Boolean {
        val primaryPrinter = primaryPrinter?.let { Printer.get(context, it) }
        return primaryPrinter is UsbPrinter
    }
}
