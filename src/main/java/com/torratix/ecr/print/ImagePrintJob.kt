/*
 * Turns base64-encoded logo images into one image print job centred on the printer's paper width.
 * Each string loses a PNG or JPEG data-URL prefix and is decoded to a bitmap, with undecodable
 * ones logged and dropped. Each bitmap is then scaled to a fixed size and shifted right with white
 * padding so it sits in the middle of the line.
 */
package com.torratix.ecr.print

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import android.util.Log
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.ImageJob
import java.io.ByteArrayInputStream

open class ImagePrintJob {
    companion object {
        const val TAG = "ImagePrintJob"
        private const val FULL_LOGO_WIDTH = 400
        private const val HALF_LOGO_WIDTH = 200

        fun createLogoImageJob(printerEntity: PrinterEntity, listLogoString: List<String>?): ImageJob {
            val bitmaps = ArrayList<Bitmap>()
            // Paper width in dots is taken as twelve per character, falling back to 384 when no
            // width is configured; for example, 32 characters per line give 384 and 48 give 576.
            val receiptLineWidth: Long = printerEntity.configuration?.width?.charsPerLine?.times(12L) ?: 384L
            return listLogoString?.takeIf { it.isNotEmpty() }?.let { listLogo ->
                getBitmaps(listLogo).apply {
                    forEach { bitmap ->
                        val logoWidth = if (receiptLineWidth == 384L) HALF_LOGO_WIDTH else FULL_LOGO_WIDTH - 24
                        val logoHeight = if (receiptLineWidth == 384L) logoWidth / 2 else 376 / 2
                        val paddingLeft = (receiptLineWidth - logoWidth) / 2
                        val scaledLogo = Bitmap.createScaledBitmap(bitmap, logoWidth, logoHeight, true)
                        bitmaps.add(addPaddingLeftForBitmap(scaledLogo, paddingLeft.toInt()))
                    }
                }
                // When no string decodes, this null falls through to the empty job below, the same
                // result as a null or empty list, so callers always get a job.
                if (bitmaps.isNotEmpty()) ImageJob(printerEntity, arrayListOf(*bitmaps.toTypedArray())) else null
            } ?: ImageJob(printerEntity, arrayListOf())
        }

        /**
         * Return a list of bitmaps decoded from base64 image strings
         */
        private fun getBitmaps(base64Images: List<String>) = mutableListOf<Bitmap>().apply {
            base64Images.forEach { base64Image ->
                val imageString = base64Image.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "")
                val decodedBitmap = base64ToBitMap(imageString)
                decodedBitmap?.also { add(it) }
            }
        }

        private fun addPaddingLeftForBitmap(bitmap: Bitmap, paddingLeft : Int): Bitmap {
            val result: Bitmap = Bitmap.createBitmap(bitmap.width  + paddingLeft, bitmap.height , Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(bitmap, paddingLeft.toFloat(), 0f, null)
            return result
        }


        // Base64 string to bitmap image conversion
        private fun base64ToBitMap(image: String?): Bitmap? = try {
            val encodeByte: ByteArray = Base64.decode(image, Base64.DEFAULT)
            val byteArrInputSt = ByteArrayInputStream(encodeByte)
            BitmapFactory.decodeStream(byteArrInputSt)
        } catch (e: Exception) {
            Log.e(TAG, "Can't covert string to bitmap ${e.message}")
            null
        }
    }
}
