/*
 * Formats one byte as two lowercase hex digits, e.g. 10 gives "0a" and -1 gives "ff".
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

internal object VoidHashByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence =
        String.format("%02x", byte)
}
