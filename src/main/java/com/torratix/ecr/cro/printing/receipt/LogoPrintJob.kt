/*
 * Turns an optional base64 logo into a print job holding at most one bitmap. PNG or JPEG data-URI
 * prefixes are stripped and the rest is decoded. The image is scaled to a width chosen from the
 * printer's paper width, given white left padding and wrapped in a BitmapsJob. A missing or
 * undecodable logo yields a job with an empty list.
 */
package com.torratix.ecr.cro.printing.receipt

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import android.util.Log

import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.BitmapsJob

import java.io.ByteArrayInputStream

class LogoPrintJob {

    companion object {
        const val TAG = "LogoPrintJob"

        private const val WIDE_PRINTER_LOGO_SIZE = 544

        fun createLogoJob(printerEntity: PrinterEntity, logoString: String?, context: Context): BitmapsJob {
            val bitmaps = ArrayList<Bitmap?>()
            // Paper width is charsPerLine times 12, e.g. 32 chars give 384; 384 is also used when
            // the configuration, width or charsPerLine is null.
            val paperWidth = printerEntity.configuration?.width?.charsPerLine?.times(12) ?: 384

            if(!logoString.isNullOrEmpty()) {
                val tempImage = getBitmap(logoString)
                if(tempImage !== null) {
                    // Only a paper width of exactly 384 keeps the logo's proportions at full
                    // width; every other width gets a fixed 544 by 544 square.
                    val width: Int = if(paperWidth == 384.toLong()) {
                        paperWidth.toInt()
                    } else {
                        WIDE_PRINTER_LOGO_SIZE
                    }

                    val height: Int = if(paperWidth == 384.toLong()) {
                        // Height scales by width over source width, keeping the logo's
                        // proportions. A 100x50 image gives height 192. The height is at least 1.
                        (tempImage.height.toLong() * width / tempImage.width).toInt().coerceAtLeast(1)
                    } else {
                        width
                    }

                    var bitmap = Bitmap.createScaledBitmap(tempImage, width, height, true)
                    // Centering offset: zero at width 384; with 48 chars per line, (576 - 544) / 2
                    // = 16 pixels of left padding.
                    val paddingLeftRight = ((paperWidth - width) / 2).toDouble()

                    bitmap = bitmap?.let { addPaddingLeftForBitmap(it, paddingLeftRight.toInt()) }

                    if (bitmap !== null) bitmaps.add(bitmap)

                    if (bitmaps.isNotEmpty()) {
                        return BitmapsJob(printerEntity, bitmaps as ArrayList<Bitmap>, context)
                    }
                }
            }

            // empty job
            return BitmapsJob(printerEntity, ArrayList<Bitmap>(), context)
        }

        private fun getBitmap(image: String): Bitmap? {
            // Removes the data-URI headers so only the base64 payload reaches the decoder; a
            // string without them passes through unchanged.
            val replacedImagePng = image.replace("data:image/png;base64,", "")
            var replacedImageJPeg = replacedImagePng?.replace("data:image/jpeg;base64,", "")

            return base64ToBitMap(replacedImageJPeg)
        }

        private fun base64ToBitMap(image: String?): Bitmap? {
            var bmp: Bitmap?

            try {
                val imageByte = Base64.decode(image, Base64.DEFAULT)
                bmp = BitmapFactory.decodeStream(ByteArrayInputStream(imageByte))
            } catch (exception: Exception) {
                bmp = null
                Log.e(TAG, "Can't covert string to bitmap ${exception.message.toString()}")
            }

            return bmp
        }

        private fun addPaddingLeftForBitmap(bmp: Bitmap, paddingLeft: Int): Bitmap {
            // The output is wider by paddingLeft only, so the image sits right of a white margin
            // with nothing added on its right.
            val output = Bitmap.createBitmap(bmp.width + paddingLeft, bmp.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(bmp, paddingLeft.toFloat(), 0f, null)

            return output
        }

    }

}
