/*
 * Builds PrinterEntity objects for four connection kinds (Bluetooth, USB, network and integrated),
 * each setting the connection type id and a display name. The Bluetooth, USB and network builders
 * always set configuration to NONE. The integrated builder instead picks a configuration by
 * matching the given name. The Bluetooth and network builders also store the device address on the
 * entity.
 */
package com.torratix.ecrmodel.entity.printer

import android.bluetooth.BluetoothDevice
import android.hardware.usb.UsbDevice
import com.torratix.ecrmodel.print.PrinterConfigurations
import com.torratix.ecrmodel.print.PrinterConnectionType
import java.util.Locale

object PrinterEntityFactory {

    fun createBluetoothPrinter(device: BluetoothDevice, name: String) = PrinterEntity().apply {
        connectionType = PrinterConnectionType.BLUETOOTH.getId()
        configuration = PrinterConfigurations.NONE
        // Putting the device address into the display name keeps two Bluetooth printers that share
        // a name apart.
        this.name = "$name (${device.address})"
        this.btAddress = device.address
    }

    fun createUSBPrinter(device: UsbDevice) = PrinterEntity().apply {
        connectionType = PrinterConnectionType.USB.getId()
        configuration = PrinterConfigurations.NONE
        // USB printers get no address field, so this product name and version string is the only
        // identifying text stored.
        this.name = "${device.productName} ${device.version}"
    }

    fun createNetworkPrinter(namePrefix: String, hostAddress: String) = PrinterEntity().apply {
        connectionType = PrinterConnectionType.NETWORK.getId()
        configuration = PrinterConfigurations.NONE
        this.name = "$namePrefix - $hostAddress"
        this.networkAddress = hostAddress
    }

    fun createIntegratedPrinter(name: String) = PrinterEntity().apply {
        connectionType = PrinterConnectionType.INTEGRATED.getId()
        // Branches are tried in order and the first match wins; if no constant's name occurs in
        // the given name, configuration is left at the PrinterEntity default. Both sides are
        // lowercased with Locale.ROOT, so "Sunmi_P2 Pro" matches SUNMI_P2 because "sunmi_p2 pro"
        // contains "sunmi_p2".
        when {
            name.toLowerCase(Locale.ROOT).contains(PrinterConfigurations.SUNMI_P2.name.toLowerCase(Locale.ROOT)) ->
                configuration = PrinterConfigurations.SUNMI_P2

            name.toLowerCase(Locale.ROOT).contains(PrinterConfigurations.D2MINI.name.toLowerCase(Locale.ROOT)) ->
                configuration = PrinterConfigurations.D2MINI

            name.toLowerCase(Locale.ROOT).contains(PrinterConfigurations.D2S_PLUS.name.toLowerCase(Locale.ROOT)) ->
                configuration = PrinterConfigurations.D2S_PLUS

            name.toLowerCase(Locale.ROOT).contains(PrinterConfigurations.D3MINI.name.toLowerCase(Locale.ROOT)) ->
                configuration = PrinterConfigurations.D3MINI

            name.toLowerCase(Locale.ROOT).contains(PrinterConfigurations.SWIFT_PRINTER.name.toLowerCase(Locale.ROOT)) ->
                configuration = PrinterConfigurations.SWIFT_PRINTER
        }
        this.name = name
    }
}
