package com.torratix.ecrmodel.print

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Turns bitmaps into ESC/POS raster images (GS v 0). A pixel prints black when it is mostly
 * opaque and darker than mid grey; transparent pixels stay white.
 */
object ESCPosBitmapConverter {
    private const val GS: Byte = 0x1D
    private const val LF: Byte = 0x0A
    private const val THRESHOLD = 128
    private const val MIN_ALPHA = 128

    /**
     * GS v 0 m xL xH yL yH d1...dk in normal mode (m = 0): x is the number of bytes per row, y the
     * number of rows, and each data byte holds eight pixels, most significant bit leftmost.
     */
    fun decodeBitmap(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val bytesPerRow = (width + 7) / 8
        val header = byteArrayOf(
            GS, 0x76, 0x30, 0x00,
            (bytesPerRow and 0xFF).toByte(), ((bytesPerRow shr 8) and 0xFF).toByte(),
            (height and 0xFF).toByte(), ((height shr 8) and 0xFF).toByte()
        )
        val data = ByteArray(bytesPerRow * height)
        val pixels = IntArray(width)
        for (y in 0 until height) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1)
            for (x in 0 until width) {
                if (isBlack(pixels[x])) {
                    val index = y * bytesPerRow + x / 8
                    data[index] = (data[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return header + data
    }

    /**
     * The raster image of [bitmap], followed by a line feed when [lineFeed] is set so the next
     * output starts on a new line.
     */
    fun bmpToPrinterBytes(bitmap: Bitmap, lineFeed: Boolean): ByteArray {
        val image = decodeBitmap(bitmap)
        return if (lineFeed) image + byteArrayOf(LF) else image
    }

    private fun isBlack(pixel: Int): Boolean {
        if (Color.alpha(pixel) < MIN_ALPHA) return false
        // ITU-R BT.601 luma
        val luma = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
        return luma < THRESHOLD
    }
}
