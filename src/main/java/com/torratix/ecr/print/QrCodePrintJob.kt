/*
 * Turns a base64 image string, optionally carrying a PNG or JPEG data-URI prefix, into a
 * BitmapsJob for the given printer. The decoded bitmap is resized to a square sized from the
 * printer's configured line width. It is then copied onto a canvas padded to multiples of 8 pixels
 * before being wrapped in the job. Empty or undecodable input still yields a job, but with no
 * bitmaps.
 */
package com.torratix.ecr.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Base64
import android.util.Log
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.BitmapsJob
import java.io.ByteArrayInputStream

open class QrCodePrintJob {

    companion object {
        const val TAG = "QrCodePrintJob"

        fun createQrCodeJob(printerEntity: PrinterEntity, qrCodeString: String, context: Context): BitmapsJob {
            var leftAlignedLayout: BitmapsJob? = null
            val byteBitmap = ArrayList<Bitmap>()

            // This assumes 12 dots per character, so 32 characters give 384 and 48 give 576. A
            // missing configuration, width or charsPerLine falls back to 384.
            val paperWidth = printerEntity.configuration?.width?.charsPerLine?.times(12L)
                ?: 384L


            if (qrCodeString.isNotEmpty()) {
                val bmLeft = getOneBitmap(qrCodeString)
                // Only a width of exactly 384 keeps a 384-pixel square. Any other width, such as
                // 40 characters giving 480, gets 576.
                val size = if (paperWidth == 384L) 384 else  576
                val baseLeft = bmLeft?.let { Bitmap.createScaledBitmap(it, size, size, true) }
                var imageLeft = baseLeft?.let { scaleForPrinter(it, printerEntity) }

                if (imageLeft != null)
                    byteBitmap.add(imageLeft)

                if (byteBitmap.isNotEmpty())
                    leftAlignedLayout = BitmapsJob(printerEntity, ArrayList(byteBitmap), context )
            }

            // An empty string or a failed decode returns a job with an empty bitmap list rather
            // than null.
            return leftAlignedLayout ?: BitmapsJob(printerEntity, arrayListOf(), context)
        }

        private fun getOneBitmap(base64Image: String): Bitmap? {
            // Only these two exact prefixes are removed; any other prefix stays in the string and
            // goes to the base64 decoder as is.
            val imageString = base64Image
                .replace("data:image/png;base64,", "")
                .replace("data:image/jpeg;base64,", "")
            return base64ToBitMap(imageString)
        }

        // Copies the bitmap onto a canvas whose sides are padded up to a multiple of 8 pixels
        private fun scaleForPrinter(bm: Bitmap, printerEntity: PrinterEntity): Bitmap {
            val width = bm.width
            val height = bm.height
            // Integer division plus one always adds a block, even on exact multiples: 300 becomes
            // 304, and 384 becomes 392.
            val newX =  (width / 8 + 1) * 8
            val newY = (height / 8 + 1) * 8
            val scaledbitmap = Bitmap.createBitmap(newX, newY, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(scaledbitmap)
            // The new ARGB_8888 bitmap starts transparent, so the added right and bottom padding
            // stays transparent.
            canvas.drawBitmap(bm, 0f, 0f, null)

            return scaledbitmap
        }

        private fun base64ToBitMap(image: String): Bitmap? {
            var bImage: Bitmap? = null
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which is
                // caught below. BitmapFactory returns null for bytes that are not an image, so
                // both failures produce null.
                val decodedByteArray = Base64.decode(image, Base64.DEFAULT)
                val inputStream = ByteArrayInputStream(decodedByteArray)
                bImage = BitmapFactory.decodeStream(inputStream)
            } catch (ex: Exception) {
                Log.e(TAG, "Can't covert string to bitmap ${ex.message}")
            }
            return bImage
        }

    }
}
