/*
 * Joins a fixed array of raw printer commands into one byte array on the first request and caches
 * it. Both getBytes overloads fill and return the same cached array, so shouldEnlargeTotal has no
 * effect here.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.google.android.gms.common.util.ArrayUtils
import java.io.Serializable

open class CommandJob(val printerEntity: PrinterEntity,
                      private val commands: Array<ByteArray>
) : Serializable, PrinterJob {

    /**
     * Protected, so subclasses can read or set the cached bytes and use resultIsInitialized.
     */
    protected lateinit var resultArray : ByteArray

    override fun getBytes(): ByteArray {
        if(!resultIsInitialized())
            resultArray = ArrayUtils.concatByteArrays(*commands)
        return resultArray
    }

    override fun getBytes(shouldEnlargeTotal: Boolean?): ByteArray {
        if(!resultIsInitialized())
            resultArray = ArrayUtils.concatByteArrays(*commands)
        return resultArray
    }

    protected fun resultIsInitialized(): Boolean = this::resultArray.isInitialized
}
