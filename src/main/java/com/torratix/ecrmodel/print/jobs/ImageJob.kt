/*
 * Turns a list of bitmaps into one ESC/POS byte command for CommandJob, which is constructed with
 * an empty command array. Decoding runs on a getBytes call only while resultIsInitialized()
 * reports false.
 */
package com.torratix.ecrmodel.print.jobs

import android.graphics.Bitmap
import android.util.Log
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.ESCPosBitmapConverter
import com.google.android.gms.common.util.ArrayUtils

open class ImageJob(
    printerEntity: PrinterEntity,
    val bitmaps: ArrayList<Bitmap>,
    val extraLines: Int = DEFAULT_EXTRA_LINES
) : CommandJob(printerEntity, arrayOf()) {

    override fun getBytes(): ByteArray {
        if (!resultIsInitialized()) {
            // Starts with an empty command so the result is always set, even when no bitmap decodes
            var commands = arrayOf(byteArrayOf())
            for (bitmap in bitmaps) {
                // A bitmap whose conversion throws is logged and skipped, so the output keeps the
                // other bitmaps in list order; if none decode, resultArray is set to empty bytes.
                try {
                    val command = ESCPosBitmapConverter.decodeBitmap(bitmap)
                    commands += ArrayUtils.concatByteArrays(command)
                } catch (e : Exception) {
                    Log.e("ImageJob", "Bitmap decode error ${e.message}")
                }
            }
            if (commands.isNotEmpty()) {
                resultArray = ArrayUtils.concatByteArrays(*commands)
            }
        }
        return super.getBytes()
    }

    companion object {
        const val DEFAULT_EXTRA_LINES = 0
    }
}
