/*
 * Drives a USB receipt printer through UsbPrinterConnection, which holds all the device state.
 * print connects when needed and sends one byte stream: a code-page command, the job's bytes and a
 * line feed. It may then send a cut, and it closes the connection at the end, so every job opens
 * and closes its own link. Each opening path first calls checkThread and returns the main-thread
 * error code when that check fails.
 */
package com.torratix.ecrmodel.print

import android.content.Context
import android.util.Log

import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.google.android.gms.common.util.ArrayUtils

import java.nio.charset.CharacterCodingException

class UsbPrinter (context: Context, printerConfig: PrinterConfigurations) : Printer(printerConfig) {

    object Broadcasts {
        const val ACTION_USB_PERMISSION = "com.torratix.ecrmodel.USB_PERMISSION"
    }

    companion object {
        const val CHUNK_SIZE = 1024
        const val FAILED_BULK_TRANSFER = -1
        /**
         * Timeout for each bulk transfer chunk, in milliseconds, which is the unit Android's
         * bulkTransfer takes.
         */
        const val TIMEOUT_DATA_IN_CHUNKS = 15000

        /**
         * Product and vendor IDs are checked as two separate lists, not as pairs, by
         * UsbPrinterConnection.deviceIsUsbPrinter.
         */
        val SUPPORTED_PRODUCT_IDS = arrayListOf(21541, 33054)
        val SUPPORTED_VENDOR_IDS = arrayListOf(10944, 4070)
    }

    private var connection = UsbPrinterConnection(context)

    override fun isConnected(): Boolean {
        return connection.isConnected()
    }

    override fun openConnection(): Int {
        val success: Int
        if (!checkThread()) {
            success = EcrPrintService.SuccessCodes.ERROR_OPEN_CONNECTION_ON_MAIN_THREAD.id
        }
        else {
            success = connection.open()
        }
        return success
    }

    fun openConnectionWithCompletion(completion: (Int) -> Unit) {
        if (!checkThread()) {
            completion(EcrPrintService.SuccessCodes.ERROR_OPEN_CONNECTION_ON_MAIN_THREAD.id)
            return
        }
        connection.openWithCompletion {
            completion(it)
        }
    }

    override fun closeConnection() {
        connection.close()
    }

    @Throws(CharacterCodingException::class)
    override fun print(printJob: ESCPosPrintJob): Int {
        val successCode = connect()
        if(isConnected()) {
            // An encoding that is missing from codePages falls back to code page 0.
            val codePage = printerConfig.codePages[printJob.localizedEncoding] ?: 0L

            initialize()
            var success = false
            var dataToPrintBytes = printerConfig.setCodePage.invoke(codePage)
            dataToPrintBytes = ArrayUtils.concatByteArrays(dataToPrintBytes, printJob.getBytes(), ESCCommands.printAndFeedNLines.invoke(5L))
            success = sendData(dataToPrintBytes)

            if (success) {
                // The cut is sent only after the main data succeeded and only when the config
                // gives a non-empty cut command. The cut's own result does not change the returned
                // code.
                if (printerConfig.cutCmd.invoke(1L).isNotEmpty()) {
                    sendData(printerConfig.cutCmd.invoke(1L))
                }
            }
            val printResultCode = getSendDataSuccessCode(success)

            // Closed on both success and failure, so the next print reopens through connect.
            closeConnection()
            Log.d ("Printer", "Connection closed")
            return printResultCode
        } else {
            Log.d("Printer", "Init passed; Connection not opened")
            return successCode
        }
    }

    /**
     * Returns RESULT_SUCCESS without opening anything when already connected; otherwise returns
     * the code from openConnection.
     */
    override fun connect(): Int {
        if (!checkThread()) {
            return EcrPrintService.SuccessCodes.ERROR_OPEN_CONNECTION_ON_MAIN_THREAD.id
        }
        var success = EcrPrintService.SuccessCodes.RESULT_SUCCESS.id
        if (!isConnected()) {
            Log.d("Printer", "Printer not connected - opening connection")
            success = openConnection()
            Log.d("Printer", "Open connection finished with error code: $success")
        }
        return success
    }

    protected override fun sendData(data: ByteArray): Boolean {
        val success = connection.sendData(data)
        Log.d("Printer", "Data sending success: $success")
        return success
    }

}
