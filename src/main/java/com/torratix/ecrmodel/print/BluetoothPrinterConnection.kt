/*
 * Owns a single RFCOMM socket to a printer, using the serial port profile UUID. open() resolves
 * the address through the default adapter, turning the adapter on if it is off. It then builds a
 * socket and tries to connect it up to two times, returning a SuccessCodes id. send() streams
 * bytes to the socket and close() tears down its streams and the socket. The lateinit socket is
 * replaced on every prepare, and the previous one is cleared first. isConnected() reports false
 * until a socket has been assigned.
 */
package com.torratix.ecrmodel.print

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Build
import android.util.Log

import com.torratix.ecrmodel.print.EcrPrintService.SuccessCodes

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

class BluetoothPrinterConnection(val context: Context) {

    /**
     * Unset until open() runs; send() reads it directly, so open() must come first.
     */
    private lateinit var mSocket: BluetoothSocket

    /**
     * Any exception thrown while creating or connecting the socket is swallowed; open() then
     * detects the failure through isConnected().
     */
    private fun prepareSocket(mDevice: BluetoothDevice) {
        try {
            prepareRfcommSocket(mDevice)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun prepareRfcommSocket(mDevice: BluetoothDevice, channel: Int = 1) {

        // Closes the previous socket before its reference is overwritten.
        clearSocket()
        val serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        if (mDevice.name.equals(BluetoothPrinter.HHW_UART_S10) || mDevice.name.equals(BluetoothPrinter.RPP02N)) {
            if (Build.VERSION.SDK_INT >= 29) {
                mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(serialPortUuid)
            } else {
                // It's sub-Android 10, and we'll use reflection.
                mSocket = BluetoothDevice::class.java.getMethod("createRfcommSocket", *arrayOf<Class<*>>(Integer.TYPE)).invoke(mDevice, *arrayOf<Any>(Integer.valueOf(1))) as BluetoothSocket
            }
        } else {
            mSocket = mDevice.createRfcommSocketToServiceRecord(serialPortUuid)
        }

        // First connect attempt after 70 ms; a second attempt follows after a further 250 ms only
        // if this one left the socket unconnected.
        if (!isConnected()) {
            try {
                Thread.sleep(70)
                mSocket.connect()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        if (!isConnected()) {
            try {
                Thread.sleep(250)
                mSocket.connect()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun clearSocket() {
        if (::mSocket.isInitialized) {
            clearSocket(mSocket)
        }
    }

    /**
     * Each close step has its own guard, so a failure on the streams still reaches socket.close()
     * in the finally block; flush errors are ignored.
     */
    private fun clearSocket(socket: BluetoothSocket) {
        try {
            socket.inputStream.close()
            try {
                socket.outputStream.flush()
            } catch (e: Exception) {
            }

            socket.outputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                socket.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Copies the bytes to the socket in BYTE_BUFFER_SIZE chunks, so 10000 bytes are written as
     * 4096, 4096 and 1808. An empty array skips the loop and still returns true. True means every
     * chunk was written and flushed. An IOException closes the socket and returns false, which
     * makes the next connect() open a fresh connection.
     */
    fun send(bytes: ByteArray): Boolean {

        val inputStream = ByteArrayInputStream(bytes)
        var outputStream: OutputStream?
        var readBuffer: ByteArray
        var readBytes: Int
        var result = false

        try {
            readBuffer = ByteArray(BYTE_BUFFER_SIZE)
            outputStream = mSocket.outputStream
            readBytes = inputStream.read(readBuffer)
            while (readBytes > 0) {
                if (outputStream != null) {
                    outputStream.write(readBuffer, 0, readBytes)
                }
                readBytes = inputStream.read(readBuffer)
            }
            if (outputStream != null) {
                outputStream.flush()
            }
            result = true
        } catch (e: IOException) {
            try {
                mSocket.close()
            } catch (t: IOException) {
            }

        } finally {
            try {
                inputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return result
    }

    /**
     * Catches the access error of the uninitialized lateinit socket and reports not connected.
     */
    fun isConnected(): Boolean {
        try {
            return mSocket.isConnected
        } catch (ext: Exception) {
            ext.printStackTrace()
            Log.d("BluetoothConnection", "property mSocket has not been initialized:: $Unit")
            return false
        }

    }

    fun close() {
        clearSocket()
    }

    /**
     * A malformed address makes getRemoteDevice throw IllegalArgumentException, which becomes null
     * and then BT_DEVICE_MISSING in open().
     */
    private fun getBluetoothDevice(bluetoothAddress: String): BluetoothDevice? {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (!adapter.isEnabled()) {
            adapter.enable()
        }
        var device: BluetoothDevice?
        try {
            // Any running discovery is stopped before the device is looked up and connected.
            adapter.cancelDiscovery()
            device = adapter.getRemoteDevice(bluetoothAddress)
        } catch (e: IllegalArgumentException) {
            Log.d("Printer", "Error in Bluetooth Address - $bluetoothAddress")
            device = null
        }

        return device
    }

    fun open(bluetoothAddress: String): Int {
        var device = getBluetoothDevice(bluetoothAddress)
        if (device == null) {
            return SuccessCodes.BT_DEVICE_MISSING.id
        } else {
            prepareSocket(device)
            // A failed socket is cleared so no half-open socket stays behind.
            if (!isConnected()) {
                clearSocket()
                return SuccessCodes.BT_CONNECTION_ERROR.id
            }
            return SuccessCodes.RESULT_SUCCESS.id
        }
    }

    companion object {
        const val BYTE_BUFFER_SIZE = 4096
    }
}
