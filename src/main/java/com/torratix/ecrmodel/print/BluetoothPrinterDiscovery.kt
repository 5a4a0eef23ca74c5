/*
 * Polls the bonded Bluetooth devices every five seconds on the runnable's thread and reports the
 * supported printers through the discovery callback. A device is kept when its address has MAC
 * form, its class matches a supportedDevices pair, and its uppercased name is in
 * SUPPORTED_PRINTERS. If the adapter is off, enabling it is attempted first. The loop ends after
 * any pass that finds Bluetooth disabled, or when the thread is interrupted.
 */
package com.torratix.ecrmodel.print

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

import com.torratix.ecrmodel.entity.printer.PrinterDiscoveryEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntityFactory

import java.util.Locale

class BluetoothPrinterDiscovery(
        _printerDiscoveryCallback: DiscoveryCallback,
        registeredPrinters: MutableList<PrinterDiscoveryEntity>) : PrinterDiscoveryRunnable(_printerDiscoveryCallback, registeredPrinters) {

    override fun run() {
        var errorReported = false
        // Since the loop exits after any disabled pass, BLUETOOTH_DISABLED is reported at most
        // once per run. An interrupt during the sleep throws InterruptedException out of run(). An
        // interrupt that arrives between sleeps is caught by the loop condition, which also clears
        // the flag.
        do {
            val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
            if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
                // enable() returns before the adapter is actually on, so the next check may still
                // see it disabled and end the loop.
                bluetoothAdapter.enable()
            }
            val bluetoothEnabled = bluetoothAdapter?.isEnabled ?: false
            if(bluetoothAdapter != null && bluetoothEnabled) {
                val pairedDevices = bluetoothAdapter.bondedDevices
                findBluetoothPrinters(pairedDevices)
                // Reports the accumulated foundPrinters list that addNewPrinter fills.
                printerDiscoveryCallback.reportPrinters(foundPrinters)
                errorReported = false
            }
            if(!bluetoothEnabled && !errorReported) {
                printerDiscoveryCallback.reportError(PrinterDiscoveryErrorCodes.BLUETOOTH_DISABLED.getId())
                errorReported = true
            }
            Thread.sleep(5000)
        } while (bluetoothEnabled && !Thread.interrupted())
    }

    private fun findBluetoothPrinters(pairedDevices: Set<BluetoothDevice>){
        for (device in pairedDevices) {
            if(deviceIsPrinter(device) && printerIsSupported(device)) {
                val foundPrinter = PrinterEntityFactory.createBluetoothPrinter(device, device.name)
                addNewPrinter(PrinterDiscoveryEntity(foundPrinter))
            }
        }
    }

    /**
     * Name matching ignores case through Locale.ROOT uppercasing, so "rpp02n" matches RPP02N.
     */
    private fun printerIsSupported(device: BluetoothDevice) = BluetoothPrinter.SUPPORTED_PRINTERS.contains(device.name.uppercase(Locale.ROOT))

    private fun deviceIsPrinter(device: BluetoothDevice): Boolean {
        val btClass = device.bluetoothClass
        val address = device.address
        val validAddress = validateBluetoothAddress(address)
        if (!validAddress) return false
        // A device matches when a pair's first equals its major class and its second equals its
        // full device class.
        val index = BluetoothPrinter.supportedDevices.indexOfFirst { (major, `class`) ->
            major == btClass.majorDeviceClass && `class` == btClass.deviceClass
        }
        return validAddress && index > -1
    }

    /**
     * Verify if provided BluetoothAddress is valid.
     * [address] parameter can contain hexadecimal digits, lowercase or uppercase => [0-9a-fA-F], and ':'.
     *
     * @param address The string to be validated
     * @return boolean, true if address is valid MAC, false otherwise
     */
    private fun validateBluetoothAddress(address: String): Boolean {
        // A valid address has 17 characters: six hex pairs at positions where i % 3 is 0 or 1, and
        // colons where it is 2. For example, "0a:1B:2c:3D:4e:5F" passes, but "0a-1B-2c-3D-4e-5F"
        // fails at index 2.
        var valid = true
        if (address.length != ADDRESS_LENGTH) return false
        for (i in 0 until ADDRESS_LENGTH) {
            if (!valid) break
            val c = address[i].uppercaseChar()
            when (i % 3) {
                0, 1 -> valid = c in '0'..'9' || c in 'A'..'F'
                2 -> valid = c == ':'
            }
        }
        return valid
    }

    companion object {
        const val ADDRESS_LENGTH = 17
    }

}
