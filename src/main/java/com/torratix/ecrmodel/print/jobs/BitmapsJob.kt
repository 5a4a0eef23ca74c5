/*
 * Turns a list of bitmaps into one ESC/POS byte stream on the first getBytes call and reuses that
 * stream on later calls. Each bitmap is converted on its own, and one that throws is logged and
 * left out, so the output can hold fewer images than the list.
 */
package com.torratix.ecrmodel.print.jobs

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.ESCPosBitmapConverter
import com.google.android.gms.common.util.ArrayUtils

open class BitmapsJob(printerEntity: PrinterEntity,
                      val bitmaps: ArrayList<Bitmap>,
                      context: Context,
                      val extraLines: Int = DEFAULT_EXTRA_LINES,
                      val isQrCode: Boolean? = null
) : ESCPosPrintJob(printerEntity, context){

    /**
     * Assigned only inside getBytes, and its initialized state is what stops the conversion from
     * running twice.
     */
    private lateinit var resultArray: ByteArray

    override fun getBytes(): ByteArray {
        if(!resultIsInitialized()) {
            // Starts with a single empty command so the result is always assigned
            var bitmapCommands = Array(1, { ByteArray(0) })
            bitmaps.forEach { bitmap ->
                try {
                    val converted = ESCPosBitmapConverter.bmpToPrinterBytes(bitmap, true)
                    // Each converted bitmap is joined into a single array and appended as one new
                    // element, and += builds a new Array each time.
                    bitmapCommands += ArrayUtils.concatByteArrays(converted)
                } catch (e: Exception) {
                    Log.e("ImageJob", "Bitmap decode error ${e.message}")
                }
            }

            if(bitmapCommands.isNotEmpty())
                // With two bitmaps this joins three elements in order: the empty start, the first
                // image, then the second.
                resultArray = ArrayUtils.concatByteArrays(*bitmapCommands)
        }
        return resultArray
    }

    /**
     * The maxTextRows argument is not used, and the original list is returned.
     */
    override fun getBitmaps(maxTextRows: Int): List<Bitmap> = bitmaps

    private fun resultIsInitialized(): Boolean = this::resultArray.isInitialized

    companion object {
        const val DEFAULT_EXTRA_LINES = 0
    }
}
