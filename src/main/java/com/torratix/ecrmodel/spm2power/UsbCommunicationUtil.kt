package com.torratix.ecrmodel.spm2power

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log

/**
 * Talks to the power controller of the terminal over USB and switches the SPM2 supply.
 *
 * The controller is found by its vendor and product id; commands go out as single bytes on its
 * first bulk OUT endpoint. Without a connection (controller absent or no USB permission) the power
 * commands do nothing and return false.
 */
class UsbCommunicationUtil(private val ctx: Context) {

    companion object {
        const val TAG = "UsbCommunicationUtil"

        /** USB ids of the power controller (not of the SPM2 itself). */
        const val CONTROLLER_VENDOR_ID = 1155
        const val CONTROLLER_PRODUCT_ID = 22336

        const val COMMAND_SPM2_ON: Byte = 0x01
        const val COMMAND_SPM2_OFF: Byte = 0x00

        private const val TRANSFER_TIMEOUT_MILLIS = 1000
    }

    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var endpointOut: UsbEndpoint? = null

    val isConnected: Boolean
        get() = connection != null && endpointOut != null

    /**
     * Opens the controller and claims the interface holding a bulk OUT endpoint. Returns whether
     * the connection is usable.
     */
    @Synchronized
    fun connect(): Boolean {
        if (isConnected) return true

        val manager = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        val device: UsbDevice = manager.deviceList.values.firstOrNull {
            it.vendorId == CONTROLLER_VENDOR_ID && it.productId == CONTROLLER_PRODUCT_ID
        } ?: run {
            Log.d(TAG, "Power controller not found")
            return false
        }

        if (!manager.hasPermission(device)) {
            Log.d(TAG, "No permission for the power controller")
            return false
        }

        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            for (e in 0 until intf.endpointCount) {
                val endpoint = intf.getEndpoint(e)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                    val conn = manager.openDevice(device) ?: return false
                    if (!conn.claimInterface(intf, true)) {
                        conn.close()
                        Log.d(TAG, "Could not claim the power controller interface")
                        return false
                    }
                    connection = conn
                    usbInterface = intf
                    endpointOut = endpoint
                    return true
                }
            }
        }

        Log.d(TAG, "Power controller has no bulk OUT endpoint")
        return false
    }

    @Synchronized
    fun disconnect() {
        val conn = connection
        usbInterface?.let { conn?.releaseInterface(it) }
        conn?.close()
        connection = null
        usbInterface = null
        endpointOut = null
    }

    fun spm2On(): Boolean = send(COMMAND_SPM2_ON)

    fun spm2Off(): Boolean = send(COMMAND_SPM2_OFF)

    @Synchronized
    private fun send(command: Byte): Boolean {
        val conn = connection ?: return false
        val endpoint = endpointOut ?: return false
        val data = byteArrayOf(command)
        val sent = conn.bulkTransfer(endpoint, data, data.size, TRANSFER_TIMEOUT_MILLIS)
        if (sent != data.size) {
            Log.d(TAG, "Power command $command not sent (result $sent)")
            return false
        }
        return true
    }
}
