/*
 * Builds the three-byte sequences that switch bold and underline on and off. Each call returns a
 * new array, so a caller may change or queue it without affecting later calls.
 */
package com.torratix.ecrmodel.print.printUtils.sunmi

/**
 * Raw ESC/POS style commands for the built-in printer service, used where the service cannot set
 * the style itself.
 */
object ESCUtil {
    private const val ESC: Byte = 0x1B

    /** ESC E 1: emphasized (bold) on. */
    fun boldOn(): ByteArray = byteArrayOf(ESC, 0x45, 0x01)

    /** ESC E 0: emphasized (bold) off. */
    fun boldOff(): ByteArray = byteArrayOf(ESC, 0x45, 0x00)

    /** ESC - 1: underline one dot thick. */
    fun underlineWithOneDotWidthOn(): ByteArray = byteArrayOf(ESC, 0x2D, 0x01)

    /** ESC - 0: underline off. */
    fun underlineOff(): ByteArray = byteArrayOf(ESC, 0x2D, 0x00)
}
