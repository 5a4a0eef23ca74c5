/*
 * Contract for print jobs producing raw printer bytes; encoding failures surface as
 * CharacterCodingException.
 */
package com.torratix.ecrmodel.print.jobs

import java.nio.charset.CharacterCodingException

interface PrinterJob {
    @Throws(CharacterCodingException::class)
    fun getBytes(): ByteArray

    /**
     * A call without arguments binds to the parameterless getBytes, not to this overload's
     * default.
     */
    @Throws(CharacterCodingException::class)
    fun getBytes(shouldEnlargeTotal : Boolean? = false): ByteArray
}
