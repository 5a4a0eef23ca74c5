/*
 * Turns a receipt held in `text` into either encoded bytes for an ESC/POS printer or rendered
 * bitmaps. The constructor sizes an `EscPrintBuilder` from the printer configuration's characters
 * per line, and the `textSize` setter keeps that builder's text size in step once it exists.
 * `getBitmaps` draws the builder's rows in a monospace `TextView` onto one or more bitmaps.
 * `getBytes` and `getBytesImin` encode text with a charset; they can cut the text at its last
 * total marker and join the pieces with extra byte arrays.
 */
package com.torratix.ecrmodel.print.jobs

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.torratix.ecrmodel.entity.printer.PrinterEntity

import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.CharBuffer
import java.nio.charset.Charset

abstract class ESCPosPrintJob(
        val printerEntity: PrinterEntity,
        val context: Context,
        val localizedEncoding: Charset = Charset.forName("windows-1250"),
        val listOfJob: List<ESCPosPrintJob>? = null,
        var shouldEnlargeTotal: Boolean? = null
) : Serializable, PrinterJob {

    var text: String? = null
        protected set
    protected lateinit var printBuilder: EscPrintBuilder
    var textSize: Float = 10f
        set(value) {
            // Before the builder exists the value is only stored. The fallback builder made below
            // is never given this value, so it keeps its own size.
            if (this::printBuilder.isInitialized) {
                printBuilder.textSize = value
            }
            field = value
        }

    init {
        printerEntity.configuration?.let {
            printBuilder = EscPrintBuilder(it.width.charsPerLine)
            textSize = it.defaultTextSize
        }

        // With no configuration the job prints `FALLBACK_WIDTH` characters per line, and
        // `textSize` stays at 10.
        if (!this::printBuilder.isInitialized) {
            printBuilder = EscPrintBuilder(FALLBACK_WIDTH)
        }
    }

    /**
     * Starts at zero for each job; nothing in this class changes it.
     */
    var sendingAttempts = 0

    /**
     * Goes through the three-argument overload with its default `false`, so the constructor's
     * `shouldEnlargeTotal` is not used here.
     */
    override fun getBytes(): ByteArray = getBytes(text, localizedEncoding)

    /**
     * The parameter shadows the constructor property of the same name.
     */
    override fun getBytes(shouldEnlargeTotal: Boolean?) =
            getBytes(text, localizedEncoding, shouldEnlargeTotal)

    open fun getBitmaps(maxTextRows: Int = 0): List<Bitmap> {
        // An empty builder gives an empty list, so no `TextView` is created.
        return if (printBuilder.rowCount == 0) {
            emptyList()
        } else {
            // A missing configuration or width gives 0, which leaves the bitmap width
            // unconstrained.
            val maxWidth = (printerEntity.configuration?.width?.dotsPerLine ?: 0L).toInt()
            val widthInPixels = if (maxWidth == 0) View.MeasureSpec.UNSPECIFIED else View.MeasureSpec.EXACTLY
            val width = if (maxWidth == 0) ViewGroup.LayoutParams.MATCH_PARENT else maxWidth
            val textView = TextView(context)

            // Size is in density-independent pixels, so the bitmap's pixel size depends on the
            // device's screen density.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, printBuilder.textSize)
            textView.setTextColor(ColorStateList.valueOf(Color.BLACK))
            textView.typeface = Typeface.MONOSPACE
            textView.layoutParams = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)

            val listOfBitmap = mutableListOf<Bitmap>()
            // Long texts are split into chunks of maxTextRows rows, one bitmap per chunk
            if (maxTextRows > 0 && printBuilder.rowCount > maxTextRows) {
                // Ceiling division: 25 rows with `maxTextRows` 10 give 3 bitmaps, starting at rows
                // 0, 10 and 20.
                val count = BigDecimal(printBuilder.rowCount).divide(BigDecimal(maxTextRows), RoundingMode.UP).toInt()

                for (i in 0 until count) {
                    val first = i * maxTextRows
                    // Rows left from `first` to the end; only the final chunk uses it.
                    val last = printBuilder.rowCount - first

                    if (i + 1 == count) {
                        textView.text = printBuilder.getText(first, last + maxTextRows)
                    } else {
                        textView.text = printBuilder.getText(first, maxTextRows)
                    }

                    listOfBitmap.add(drawBitmap(textView, maxWidth, widthInPixels))
                }
            } else {
                textView.text = printBuilder.getText()
                listOfBitmap.add(drawBitmap(textView, maxWidth, widthInPixels))
            }

            listOfBitmap
        }
    }

    /**
     * The same `TextView` is measured again for each chunk's text. The height spec is unspecified,
     * so the bitmap is as tall as the wrapped text. `layout` gives the view its measured bounds
     * before `draw` paints it onto the bitmap's canvas.
     */
    private fun drawBitmap(textView: TextView, width: Int, widthInPixels: Int): Bitmap {
        textView.measure(
                View.MeasureSpec.makeMeasureSpec(width, widthInPixels),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val myBitmap = Bitmap.createBitmap(textView.measuredWidth, textView.measuredHeight, Bitmap.Config.ARGB_8888)
        val mCanvas = Canvas(myBitmap)
        textView.layout(0, 0, textView.measuredWidth, textView.measuredHeight)

        textView.draw(mCanvas)
        return myBitmap
    }


    /**
     * A null `text` returns an empty array. Only an explicit `true` for `shouldEnlargeTotal` takes
     * the splitting path; `null` and `false` encode the text whole. `newEncoder()` reports
     * unmappable characters by throwing `CharacterCodingException` instead of replacing them.
     */
    fun getBytes(text: String?, charset: Charset, shouldEnlargeTotal: Boolean? = false): ByteArray {
        var byteArray = byteArrayOf()
        if (shouldEnlargeTotal == true) {
            if (text != null) {
                // Splits the text around the total row so it can be encoded separately
                val lastIndexOf = text.lastIndexOf("")
                // If the total marker is missing, the whole text is encoded in one piece.
                if (lastIndexOf != -1) {
                    val firstPartOfString = text.substring(0, lastIndexOf)
                    val lastPartOfString = text.substring(lastIndexOf)

                    val indexOfRegularSizeCommand = lastPartOfString.indexOf("")
                    // The total segment runs up to and including the first character of the
                    // regular-size marker. Without that marker it takes the rest of the text.
                    val billLastTextJustTotal = if (indexOfRegularSizeCommand != -1) lastPartOfString.substring(0, indexOfRegularSizeCommand + 1) else lastPartOfString
                    // `substringAfter` looks for the first match of the total segment, which here
                    // is at index 0 of `lastPartOfString`.
                    val textAfterTotal = lastPartOfString.substringAfter(billLastTextJustTotal)

                    val firstPartBytes = charset.newEncoder().encode(CharBuffer.wrap(firstPartOfString)).array()

                    val billLastTextJustTotalBytes = charset.newEncoder().encode(CharBuffer.wrap(billLastTextJustTotal)).array()
                    val textAfterTotalBytes = charset.newEncoder().encode(CharBuffer.wrap(textAfterTotal)).array()

                    // Order of output: text before the total, two inserted arrays, the total
                    // segment, one inserted array, then the remaining text.
                    val newStringBytes = firstPartBytes + byteArrayOf() + byteArrayOf()
                    val bytesThroughTotal = newStringBytes + billLastTextJustTotalBytes + byteArrayOf()
                    byteArray = bytesThroughTotal + textAfterTotalBytes
                } else {
                    byteArray = charset.newEncoder().encode(CharBuffer.wrap(text)).array()
                }
            }
        } else if (text != null) {
            byteArray = charset.newEncoder().encode(CharBuffer.wrap(text)).array()
        }

        return byteArray
    }

    /**
     * Works like `getBytes` with one difference: the regex rewrite runs first, and then `newText`
     * is split and encoded.
     */
    fun getBytesImin(text: String?, charset: Charset, shouldEnlargeTotal: Boolean? = false): ByteArray {
        var byteArray = byteArrayOf()

        // Each regex match is mapped through the `when` table. A match not listed is kept
        // unchanged.
        val newText = text?.replace(
                Regex(""),
                transform = {
                    when (it.value) {
                        "" -> ""
                        "" -> ""
                        "" -> ""
                        "" -> ""
                        else -> it.value
                    }
                }
        )


        if (shouldEnlargeTotal == true) {

            if (newText != null) {
                val lastIndexOf = newText.lastIndexOf("")
                if (lastIndexOf != -1) {
                    val firstPartOfString = newText.substring(0, lastIndexOf)
                    val lastPartOfString = newText.substring(lastIndexOf)

                    val indexOfRegularSizeCommand = lastPartOfString.indexOf("")
                    val billLastTextJustTotal = if (indexOfRegularSizeCommand != -1) lastPartOfString.substring(0, indexOfRegularSizeCommand + 1) else lastPartOfString
                    val textAfterTotal = lastPartOfString.substringAfter(billLastTextJustTotal)

                    val firstPartBytes = charset.newEncoder().encode(CharBuffer.wrap(firstPartOfString)).array()

                    val billLastTextJustTotalBytes = charset.newEncoder().encode(CharBuffer.wrap(billLastTextJustTotal)).array()
                    val textAfterTotalBytes = charset.newEncoder().encode(CharBuffer.wrap(textAfterTotal)).array()

                    val newStringBytes = firstPartBytes + byteArrayOf() + byteArrayOf()
                    val bytesThroughTotal = newStringBytes + billLastTextJustTotalBytes + byteArrayOf()
                    byteArray = bytesThroughTotal + textAfterTotalBytes
                } else {
                    byteArray = charset.newEncoder().encode(CharBuffer.wrap(newText)).array()
                }
            }
        } else if (newText != null) {
            byteArray = charset.newEncoder().encode(CharBuffer.wrap(newText)).array()
        }

        return byteArray
    }

    companion object {
        /**
         * Characters per line used when the printer has no configuration.
         */
        const val FALLBACK_WIDTH = 32L
    }
}
