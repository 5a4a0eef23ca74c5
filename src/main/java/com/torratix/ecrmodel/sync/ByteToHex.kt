package com.torratix.ecrmodel.sync

/** Formats a byte as two uppercase hex digits. */
internal object ByteToHex : (Byte) -> CharSequence {
    /**
     * Negative bytes still print as two digits, for example -1 becomes "FF".
     */
    override fun invoke(b: Byte): CharSequence = "%02X".format(b)
}
