/*
 * Prints ESC/POS jobs over a raw TCP socket on port 9100, opening a connection per job and closing
 * it afterwards. print drives the sequence: connect, which opens a fresh socket through
 * openConnection only while isConnected is false; then one write of code-page selection, job bytes
 * and ten feed lines; an optional cut; and closeConnection. Every outcome is an integer
 * SuccessCodes id, and opening is refused when checkThread reports false.
 */
package com.torratix.ecrmodel.print

import android.content.Context
import android.util.Log
import com.torratix.ecrmodel.print.EcrPrintService.SuccessCodes
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.torratix.ecrmodel.utils.PingNetworkAddress
import com.google.android.gms.common.util.ArrayUtils
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class NetworkPrinter(context: Context, private val networkAddress: String?, printerConfig: PrinterConfigurations) :
    Printer(printerConfig) {

    private var socket: Socket = Socket()

    override fun print(printJob: ESCPosPrintJob) : Int {
        // connect() runs first; if it fails, a ping decides the code. An unreachable host yields
        // NETWORK_CONNECTION_ERROR; otherwise one more connect is tried and its code is kept.
        var result: Int = connect()
        if (!isConnected() && !isConnectedToNetwork())
            result = SuccessCodes.NETWORK_CONNECTION_ERROR.id
        else if (!isConnected())
            result = connect()

        if (isConnected()) {
            initialize()

            // The code page comes from codePages keyed by the job's localizedEncoding, falling
            // back to 0 when the encoding has no entry.
            val selectCharCodeTest = printerConfig.setCodePage(printerConfig.codePages[printJob.localizedEncoding]
                ?: 0)
            val dataToSend: ByteArray =
                ArrayUtils.concatByteArrays(
                    selectCharCodeTest,
                    printJob.getBytes(),
                    ESCCommands.printAndFeedNLines(10)
                )

            Log.d(TAG, "Full data sending")
            var isSuccess = sendData(dataToSend)
            // The cut is sent only after the data went through and only if the configuration
            // defines one; its own result does not change the returned code.
            if (isSuccess && printerConfig.cutCmd(1).isNotEmpty()){
                sendData(printerConfig.cutCmd(1))
            }
            result = getSendDataSuccessCode(isSuccess)

            Log.d(TAG, "Print command issued - closing connection")
            closeConnection()
        } else {
            Log.d(TAG, "Printer not connected - not sending data")
        }

        return result
    }

    override fun openConnection(): Int {
        if (!checkThread())
            return SuccessCodes.ERROR_OPEN_CONNECTION_ON_MAIN_THREAD.id

        // A new Socket is created on each open because a closed java.net.Socket cannot be
        // reconnected.
        socket = java.net.Socket()
        return try {
            val socketAddress = InetSocketAddress(networkAddress, DEFAULT_PORT)
            socket.soTimeout = SOCKET_TIMEOUT
            socket.connect(socketAddress, CONNECTION_TIMEOUT)
            SuccessCodes.RESULT_SUCCESS.id
        } catch (ex: IllegalArgumentException) {
            SuccessCodes.NETWORK_SOCKET_ERROR.id
        } catch (ex: IOException) {
            SuccessCodes.NETWORK_SOCKET_ERROR.id
        }
    }

    override fun connect(): Int {
        var result : Int
        if (!checkThread())
            return SuccessCodes.ERROR_OPEN_CONNECTION_ON_MAIN_THREAD.id
        else {
            result = SuccessCodes.RESULT_SUCCESS.id
            if (!isConnected()) {
                Log.d(TAG, "Printer not connected - opening connection")
                result = openConnection()
                Log.d(TAG, "Open connection finished with error code: " + result)
            }
        }
        return result
    }

    override fun sendData(data: ByteArray): Boolean {
        try {
            socket.getOutputStream().write(data)
            socket.getOutputStream().flush()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    override fun closeConnection() {
        try {
            if (!socket.isClosed) {
                socket.getOutputStream().flush()
                // Closing the socket's output stream also closes the socket, so the following
                // close() has nothing left to do.
                socket.getOutputStream().close()
                socket.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun isConnected(): Boolean = socket.isConnected




    private fun isConnectedToNetwork(): Boolean {
        return PingNetworkAddress.byInetAddress(networkAddress, PING_TIMEOUT)
    }

    companion object {
        // Socket configuration
        const val DEFAULT_PORT = 9100
        /**
         * Read timeout and connect timeout, both in milliseconds.
         */
        const val SOCKET_TIMEOUT = 8000
        const val CONNECTION_TIMEOUT = 4000
        const val PING_TIMEOUT = 1000L
    }

}
