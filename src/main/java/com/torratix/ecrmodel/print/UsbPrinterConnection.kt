/*
 * Finds an attached USB printer, gets the user's permission for it, opens it and writes bytes to
 * its bulk OUT endpoint. open and openWithCompletion run the same chain: find a device, request
 * permission, pick an interface and endpoint, then open the device and claim the interface.
 * device, usbInterface and usbOutEndpoint stay cached across calls and survive close, which only
 * drops conn, so a reopen skips discovery. sendData needs a successful open first; without conn
 * every chunk counts as failed.
 */
package com.torratix.ecrmodel.print

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

import com.torratix.ecrmodel.utils.SynchronizationLock

import kotlin.concurrent.withLock

class UsbPrinterConnection(private val context: Context) {
    private var usbInterface: UsbInterface? = null
    private var usbOutEndpoint: UsbEndpoint? = null
    private var device: UsbDevice? = null
    private val manager: UsbManager
    private val permissionsResponse = SynchronizationLock(false)
    private var conn: UsbDeviceConnection? = null
    /**
     * Registered only while a permission request is outstanding. On the matching broadcast it
     * stores the granted flag, unregisters itself, clears the pending flag and signals the thread
     * waiting in requestPermissions, all under permissionsResponse's lock.
     */
    private val mUsbReceiver = object : BroadcastReceiver() {
        var requestPermissionsPending = false
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (UsbPrinter.Broadcasts.ACTION_USB_PERMISSION == action) {
                permissionsResponse.withLock {
                    permissionsResponse.setResponse(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    context.unregisterReceiver(this)
                    requestPermissionsPending = false
                    permissionsResponse.signalize()
                }
            }
        }
    }

    init {
        manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    /**
     * Copies data into a reused 1024-byte buffer and sends each chunk with bulkTransfer, stopping
     * at the first negative result. For 2500 bytes the chunks are 1024, 1024 and 452. Empty data
     * sends nothing and returns true.
     */
    fun sendData(data: ByteArray): Boolean {
        var sendDataAttemptOK = true
        var lengthOfChunk: Int
        val dataInChunks = ByteArray(UsbPrinter.CHUNK_SIZE)
        var sentLength = 0
        while (sentLength < data.size && sendDataAttemptOK) {
            lengthOfChunk = if (sentLength + UsbPrinter.CHUNK_SIZE < data.size) UsbPrinter.CHUNK_SIZE else data.size - sentLength
            System.arraycopy(data, sentLength, dataInChunks, 0, lengthOfChunk)
            sentLength += lengthOfChunk
            // A null conn counts as a failed transfer, that is, -1.
            val sentBytes = conn?.bulkTransfer(usbOutEndpoint, dataInChunks, lengthOfChunk, UsbPrinter.TIMEOUT_DATA_IN_CHUNKS) ?: UsbPrinter.FAILED_BULK_TRANSFER
            sendDataAttemptOK = sendDataAttemptOK && sentBytes >= 0
        }
        return sendDataAttemptOK
    }

    fun open(): Int {
        val result = findDeviceAndInterface()
        if (result != EcrPrintService.SuccessCodes.RESULT_SUCCESS.id) {
            return result
        }
        if (!setUpConnection()) {
            return EcrPrintService.SuccessCodes.USB_CONNECTION_ERROR.id
        }
        return EcrPrintService.SuccessCodes.RESULT_SUCCESS.id
    }

    /**
     * completion is called exactly once, on the calling thread, with the same codes that open
     * returns.
     */
    fun openWithCompletion(completion: ((Int) -> Unit)) {
        findDeviceAndInterface() {
            if (it != EcrPrintService.SuccessCodes.RESULT_SUCCESS.id) {
                completion.invoke(it)
            } else {
                if (!setUpConnection()) {
                    completion.invoke(EcrPrintService.SuccessCodes.USB_CONNECTION_ERROR.id)
                    return@findDeviceAndInterface
                }
                completion.invoke(it)
            }
        }
    }

    fun isConnected(): Boolean {
        // With no connection the safe call gives null, so this is false after close or after a
        // failed open.
        return conn?.rawDescriptors != null
    }

    fun close() {
        conn?.close()
        conn = null
    }

    private fun setUpConnection(): Boolean {
        conn = manager.openDevice(device)
        // openDevice can return null, which makes this false. force=true lets Android detach a
        // kernel driver from the interface before claiming it.
        return conn?.claimInterface(usbInterface, true) ?: false
    }

    /**
     * Keeps the first match: a device whose IDs are in the supported lists, or any device with a
     * printer-class interface. setFound=false stops that scan from storing the interface here.
     */
    private fun findUsbDevice(): Boolean {
        if (device == null) {
            val deviceIterator: Iterator<*> = manager.deviceList.values.iterator()
            while (deviceIterator.hasNext() && device == null) {
                val dev = deviceIterator.next() as UsbDevice
                if (deviceIsUsbPrinter(dev) || findUsbPrinterInterface(dev, false)) {
                    device = dev
                }
            }
        }
        return device != null
    }

    private fun deviceIsUsbPrinter(usbDevice: UsbDevice): Boolean {
        return UsbPrinter.SUPPORTED_PRODUCT_IDS.contains(usbDevice!!.productId) && UsbPrinter.SUPPORTED_VENDOR_IDS.contains(usbDevice.vendorId)
    }

    private fun findInterfaces(): Boolean {
        if (usbInterface == null) {
            val dev = device
            // Fall back to the first interface when no printer-class interface exists
            if (dev != null && !findUsbPrinterInterface(dev) && dev.interfaceCount > 0) {
                usbInterface = dev.getInterface(0)
            }
        }
        // Endpoints are rescanned on every call. The result is true only when both an interface
        // and a bulk OUT endpoint exist.
        if (usbInterface != null) {
            setupEndpoints(usbInterface!!)
        }
        return usbInterface != null && usbOutEndpoint != null
    }

    private fun requestPermissions(): Boolean {
        val device = device ?: return false
        var hasPermission = manager.hasPermission(device)
        // While a request is already pending, this returns the current permission state instead of
        // asking a second time.
        if (mUsbReceiver.requestPermissionsPending || hasPermission) {
            return hasPermission
        }
        mUsbReceiver.requestPermissionsPending = true
        if (this.device != null) {
            val filter = IntentFilter(UsbPrinter.Broadcasts.ACTION_USB_PERMISSION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(mUsbReceiver, filter)
            }
            // Reset before requestPermission so that the wait below reads the answer to this
            // request and not an earlier one.
            permissionsResponse.reset()
            val permissionIntent  = PendingIntent
                .getBroadcast(context, 0,
                    Intent(UsbPrinter.Broadcasts.ACTION_USB_PERMISSION).setPackage(context.packageName),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            manager.requestPermission(this.device, permissionIntent)
            // Block until the permission broadcast has been received
            permissionsResponse.withLock {
                permissionsResponse.waitForNotification()
                hasPermission = permissionsResponse.getResponse()
            }
        }
        return hasPermission
    }

    /**
     * Clears the endpoint first. If several bulk OUT endpoints exist, the last one in index order
     * is kept.
     */
    private fun setupEndpoints(usbInterface: UsbInterface) {
        usbOutEndpoint = null
        for (i in 0 until usbInterface!!.endpointCount) {
            if (usbInterface.getEndpoint(i)
                    .direction == UsbConstants.USB_DIR_OUT && usbInterface.getEndpoint(i).type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                usbOutEndpoint = usbInterface.getEndpoint(i)
            }
        }
    }

    /**
     * Stops at the first printer-class interface. When setFound is true, it also stores that
     * interface in usbInterface.
     */
    private fun findUsbPrinterInterface(usbDevice: UsbDevice, setFound: Boolean = true): Boolean {
        var found = false
        var i = 0
        while (i < usbDevice.interfaceCount && !found) {
            found = usbDevice.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER
            if (found && setFound) {
                usbInterface = usbDevice.getInterface(i)
            }
            i++
        }
        return found
    }

    /**
     * Stops at the first step that fails, and maps a missing device, a refused permission and a
     * missing interface or endpoint to different codes.
     */
    private fun findDeviceAndInterface(): Int {
        if (!findUsbDevice()) {
            return EcrPrintService.SuccessCodes.USB_DEVICE_MISSING.id
        }
        if (!requestPermissions()) {
            return EcrPrintService.SuccessCodes.USB_PERMISSION_ERROR.id
        }
        if (!findInterfaces()) {
            return EcrPrintService.SuccessCodes.USB_CONNECTION_ERROR.id
        }
        return EcrPrintService.SuccessCodes.RESULT_SUCCESS.id
    }

    /**
     * Runs the same chain as the Int version, but passes the code to completion synchronously
     * instead of returning it.
     */
    private fun findDeviceAndInterface(completion: ((Int) -> Unit)) {
        if (!findUsbDevice()) {
            completion.invoke(EcrPrintService.SuccessCodes.USB_DEVICE_MISSING.id)
            return
        }
        if (!requestPermissions()) {
            completion.invoke(EcrPrintService.SuccessCodes.USB_PERMISSION_ERROR.id)
            return
        }
        if (!findInterfaces()) {
            completion.invoke(EcrPrintService.SuccessCodes.USB_CONNECTION_ERROR.id)
            return
        }
        completion.invoke(EcrPrintService.SuccessCodes.RESULT_SUCCESS.id)
    }
}
