/*
 * Discovery error kinds for disabled Bluetooth or unavailable USB, each with an integer id.
 */
package com.torratix.ecrmodel.print

enum class PrinterDiscoveryErrorCodes(private val id: Int) {
    BLUETOOTH_DISABLED(1),
    USB_UNAVAILABLE(2);

    fun getId(): Int {
        return id
    }
}
