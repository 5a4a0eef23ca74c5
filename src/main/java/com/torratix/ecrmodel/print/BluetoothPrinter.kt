/*
 * Prints ESC/POS jobs on a Bluetooth printer reached by its address through a
 * BluetoothPrinterConnection. The connection is created lazily and kept in a field between calls.
 * print() first calls connect(), which opens a connection only when none is connected. It then
 * prefixes the job bytes with the code-page command for the job's encoding, sends them and turns
 * the send outcome into a success code. The companion holds the device-class pairs and printer
 * names that discovery uses to accept paired devices, and the two names that the connection uses
 * to choose its socket type.
 */
package com.torratix.ecrmodel.print

import android.content.Context
import android.util.Log

import com.torratix.ecrmodel.print.EcrPrintService.SuccessCodes
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.google.android.gms.common.util.ArrayUtils

class BluetoothPrinter(
        val context: Context,
        private val bluetoothAddress: String?,
        printerConfig: PrinterConfigurations) : Printer(printerConfig) {

    private var connection: BluetoothPrinterConnection? = null

    override fun closeConnection(){
        connection?.close()
    }

    override fun print(printJob: ESCPosPrintJob): Int {
        var result = connect()

        // If connect() failed, its error code is returned unchanged; otherwise the result is
        // replaced by the outcome of the send.
        if(isConnected()) {

            // An encoding with no entry in codePages falls back to code page 0.
            val encodingCommands = printerConfig.codePages[printJob.localizedEncoding] ?: 0L
            initialize()
            val byteArray = ArrayUtils.concatByteArrays(printerConfig.setCodePage(encodingCommands), printJob.getBytes())
            Thread.sleep(50)
            result = getSendDataSuccessCode(sendData(byteArray))

        } else {
            Log.d("Printer", "Init passed. Connection not opened")
        }
        return result
    }

    override fun sendData(data: ByteArray): Boolean {
        // With no connection object, nothing is sent and the result is false.
        return connection?.send(data) ?: return false
    }

    override fun openConnection(): Int {
        if (!checkThread()) {
            return SuccessCodes.ERROR_OPEN_CONNECTION_ON_MAIN_THREAD.id
        } else if (connection?.isConnected() == true) {
            return SuccessCodes.RESULT_SUCCESS.id
        }
        connection = BluetoothPrinterConnection(context)
        // open() yields the id for RESULT_SUCCESS, BT_DEVICE_MISSING or BT_CONNECTION_ERROR.
        return connection!!.open(bluetoothAddress ?: "")
    }

    override fun isConnected(): Boolean {
        return connection?.isConnected() ?: false
    }

    /**
     * Returns success without any I/O when already connected, so repeated prints reuse one socket.
     */
    override fun connect(): Int {

        var result = SuccessCodes.RESULT_SUCCESS.id

        // check mainThread
        if (!checkThread()) {
            return SuccessCodes.ERROR_OPEN_CONNECTION_ON_MAIN_THREAD.id
        }

        if(!isConnected()) {
            Log.d("Printer", "Printer not connected - opening connection")
            result = openConnection()
            Log.d("Printer", "Open connection finished with code: $result")
        }

        return result
    }


    companion object {

        private const val OLD_OCOM_PRINTER_DEVICE_CLASS = 7936
        private const val IMAGING_PRINTER_DEVICE_CLASS = 1664
        private const val UNCATEGORIZED_PRINTER_DEVICE_CLASS = 7964

        /**
         * Each pair's first is compared with the major device class and its second with the full
         * device class; one major class can appear with several full classes.
         */
        val supportedDevices = listOf(
                1536 to IMAGING_PRINTER_DEVICE_CLASS,
                OLD_OCOM_PRINTER_DEVICE_CLASS to UNCATEGORIZED_PRINTER_DEVICE_CLASS,
                OLD_OCOM_PRINTER_DEVICE_CLASS to OLD_OCOM_PRINTER_DEVICE_CLASS
        )

        /**
         * Both names are compared exactly with the device name in BluetoothPrinterConnection to
         * pick the insecure or reflective RFCOMM socket.
         */
        const val HHW_UART_S10 = "HHW-UART-S10"

        const val RPP02N = "RPP02N"

        // list of BT printers that are supported by the app
        val SUPPORTED_PRINTERS = listOf("BLUETOOTH PRINTER", "IMZ220", "MZ320", "XXXXJ134600340",
                HHW_UART_S10, RPP02N)
    }
}
