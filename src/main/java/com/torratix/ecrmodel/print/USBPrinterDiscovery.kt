/*
 * Polls for USB printers every five seconds until the thread is interrupted. Each pass asks the
 * UsbManager for attached devices, adds those that look like printers, and reports the whole found
 * list to the callback. If no UsbManager can be obtained, USB_UNAVAILABLE is reported instead.
 */
package com.torratix.ecrmodel.print

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.torratix.ecrmodel.entity.printer.PrinterDiscoveryEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntityFactory

class USBPrinterDiscovery(
    private val context: Context?,
    _printerDiscoveryCallback: DiscoveryCallback,
    registeredPrinters: List<PrinterDiscoveryEntity?>) :
    PrinterDiscoveryRunnable(_printerDiscoveryCallback, registeredPrinters) {
    override fun run() {
        // True means the USB_UNAVAILABLE error was already reported. It limits that report to once
        // per stretch without a UsbManager and is cleared once a manager appears.
        var deviceFound = false
        while (!Thread.interrupted()) {
            // A null context yields a null manager rather than an exception.
            val mUsbManager = context?.getSystemService(Context.USB_SERVICE) as UsbManager?
            if (mUsbManager == null) {
                if (!deviceFound) {
                    deviceFound = true
                    printerDiscoveryCallback.reportError(PrinterDiscoveryErrorCodes.USB_UNAVAILABLE.getId())
                }
            } else {
                deviceFound = false
                findUsbPrinters(mUsbManager)
                // The full list is reported on every pass, even when nothing has changed.
                printerDiscoveryCallback.reportPrinters(foundPrinters)
            }
            // An interrupt during the sleep throws InterruptedException out of run, which also
            // ends the polling.
            Thread.sleep(5000)
        }
    }

    private fun deviceIsUsbPrinter(deviceTmp: UsbDevice): Boolean {
        // Known vendor/product ids, otherwise look for a printer class interface
        var result = UsbPrinter.SUPPORTED_VENDOR_IDS.contains(deviceTmp.vendorId)
            || UsbPrinter.SUPPORTED_PRODUCT_IDS.contains(deviceTmp.productId)
        // If no id matches, an interface with the printer class makes the device a printer. The
        // loop stops as soon as result is true.
        var interfaceIndex = 0
        while (!result && interfaceIndex < deviceTmp.interfaceCount) {
            val device_USBInterface = deviceTmp.getInterface(interfaceIndex)
            // check interface class by property
            result = device_USBInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER
            interfaceIndex++
        }
        return result
    }

    private fun findUsbPrinters(usbManager: UsbManager) {
        val deviceList = usbManager.deviceList
        if (deviceList.size == 0) {
            Log.i("PrinterDiscovery", "No usb devices found")
        } else {
            val deviceIterator: Iterator<UsbDevice> = deviceList.values.iterator()
            while (deviceIterator.hasNext()) {
                val deviceTmp = deviceIterator.next()
                if (deviceIsUsbPrinter(deviceTmp)) {
                    val entity = PrinterEntityFactory.createUSBPrinter(deviceTmp)
                    this.addNewPrinter(PrinterDiscoveryEntity(entity))
                }
            }
        }
    }

}
