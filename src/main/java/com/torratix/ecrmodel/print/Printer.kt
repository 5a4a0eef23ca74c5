/*
 * Abstract printer base that each connection kind implements, plus a factory that picks the
 * subclass from a stored printer entity. The shared sendCommand flow calls connect and checks
 * isConnected. It then sends the configuration's init bytes and a cancel-Kanji command, sends the
 * job's bytes and closes the connection; subclasses may override this flow. Bytes reach the device
 * only through the subclass's sendData, whose boolean is mapped to a service result code.
 */
package com.torratix.ecrmodel.print

import android.content.Context
import android.os.Looper
import android.util.Log

import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.PrinterConfigurations.NONE
import com.torratix.ecrmodel.print.jobs.CommandJob
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.sunmi.peripheral.printer.InnerPrinterException

import java.io.Serializable
import java.nio.charset.CharacterCodingException

abstract class Printer(protected val printerConfig: PrinterConfigurations): Serializable {

    protected abstract fun connect(): Int

    /**
     * Runs before every job in sendCommand so the printer starts from its configured state; the
     * results of both sendData calls are ignored.
     */
    protected open fun initialize() {
        sendData(printerConfig.initCmd())
        sendData(ESCCommands.cancelKanjiCharacterMode())
    }

    abstract fun openConnection(): Int

    abstract fun closeConnection()

    abstract fun isConnected(): Boolean

    protected abstract fun sendData(data: ByteArray): Boolean

    protected fun getSendDataSuccessCode(success: Boolean): Int {
        return if (success)
            EcrPrintService.SuccessCodes.RESULT_SUCCESS.id
        else 
            EcrPrintService.SuccessCodes.ERROR_SEND_DATA_FAIL.id
    }

    /**
     * When isConnected is false after connect, connect's own code is returned unchanged, and
     * nothing is sent or closed.
     */
    open fun sendCommand(job: CommandJob): Int {
        var result = connect()
        if (isConnected()) {
            initialize()
            result = getSendDataSuccessCode(sendData(job.getBytes()))
            closeConnection()
        } else {
            Log.e(TAG, "Init passed; Connection not opened")
        }
        return result
    }

    @Throws(InnerPrinterException::class, InterruptedException::class, CharacterCodingException::class)
    abstract fun print(printJob: ESCPosPrintJob): Int

    /**
     * True when the caller runs off the main thread, judged by comparing the current Looper with
     * the main one.
     */
    protected fun checkThread(): Boolean {
        return (Looper.getMainLooper() != Looper.myLooper())
    }

    companion object {
        const val TAG = "Printer"

        /**
         * Returns null for any type without a branch, such as UNTYPED, and for an integrated
         * device whose configuration is none of the five listed. For the other kinds a missing
         * configuration falls back to NONE.
         */
        fun get(baseContext: Context, printerEntity: PrinterEntity): Printer? {
            return when(printerEntity.getConnectionType()) {
                PrinterConnectionType.USB -> UsbPrinter(baseContext, printerEntity.configuration ?: NONE)
                PrinterConnectionType.NETWORK -> NetworkPrinter(baseContext, printerEntity.networkAddress, printerEntity.configuration ?: NONE)
                PrinterConnectionType.BLUETOOTH -> BluetoothPrinter(baseContext, printerEntity.btAddress, printerEntity.configuration ?: NONE)
                PrinterConnectionType.INTEGRATED -> {
                    when {
                        PrinterConfigurations.SUNMI_P2 == printerEntity.configuration -> SunmiPrinter(baseContext, printerEntity.configuration ?: NONE)
                        PrinterConfigurations.D2MINI == printerEntity.configuration -> SunmiPrinter(baseContext, printerEntity.configuration ?: NONE)
                        PrinterConfigurations.D2S_PLUS == printerEntity.configuration -> SunmiPrinter(baseContext, printerEntity.configuration ?: NONE)
                        PrinterConfigurations.SWIFT_PRINTER == printerEntity.configuration -> SwiftPrinter(baseContext, printerEntity.configuration ?: NONE)
                        PrinterConfigurations.D3MINI == printerEntity.configuration -> SunmiPrinter(baseContext, printerEntity.configuration ?: NONE)
                        else -> null
                    }
                }

                else -> null
            }
        }
    }
}
