package com.torratix.ecr.cro.screenStatistics.closedReceipts

/**
 * Formats a single byte as a two-digit lowercase hex string.
 */
object HexByteFormatter : (Byte) -> CharSequence {

    /**
     * A negative byte still gives two digits, since format treats a Byte as unsigned in hex. For
     * example, -1 gives "ff".
     */
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
