/*
 * Lays out one printed line from fixed-width columns, padding each column's text by its alignment
 * and adding optional border chars. Texts are set with writeToRow. Reading text then builds the
 * line and, for text that does not fit, records the remainder per column, sets hasExtra and cuts
 * the stored text. getExtraRow turns that remainder into a new row with the same columns, and
 * clearExtraRows resets it. The caller therefore reads text, takes the extra row, then clears, as
 * EscPrintBuilder does.
 */
package com.torratix.ecrmodel.print.jobs

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The row width, maxCharsPerLine, is the sum of the column widths and is computed in init.
 */
class EscPrintBuilderRow(private val columns: Array<ColumnStyle>) {

    companion object {
        const val PADDING_CHARACTER = ' '
    }

    /**
     * Set while text is built when any column does not fit, and cleared only by clearExtraRows.
     */
    var hasExtra = false
    var isNewLine = false
    /**
     * Null until writeToRow is called; while null, text is empty, which is how newline rows print
     * nothing.
     */
    private var texts: ArrayList<String>? = null
    private var maxCharsPerLine = 0L
    /**
     * Overflow text per column, filled by the text getter at each column's index. getExtraRow
     * passes it to writeToRow, which needs exactly one entry per column, so it must be cleared
     * between reads of text.
     */
    private val extraTexts = ArrayList<String>()


    init {
        for (column in columns) {
            maxCharsPerLine += column.widthInChars
        }
    }

    constructor(column: ColumnStyle) : this(arrayOf(column))

    /**
     * Throws unless there is exactly one text per column.
     */
    fun writeToRow(vararg texts: String): EscPrintBuilderRow {
        if (texts.size != columns.size) {
            throw RuntimeException("List of texts must be of the same size as the list of columns")
        }
        this.texts = arrayListOf(*texts)
        return this
    }

    fun clearExtraRows() {
        hasExtra = false
        extraTexts.clear()
    }

    /**
     * Builds the line column by column, tracking the position reached in currentIndexInLine. Any
     * part of a column's text that does not fit is stored in extraTexts, and the column's stored
     * text is cut to what was printed, so this getter changes the row's state.
     */
    val text: String
        get() {
            var currentIndexInLine = 0L
            val lineString = StringBuilder("")
            this.texts?.let { texts ->
                for (columnIndex in columns.indices) {
                    val style = columns[columnIndex]

                    var columnWidthInChars = style.widthInChars
                    var currentText = texts[columnIndex]

                    var extraForCurrentRow = ""

                    //Is the column full-sized or zero-sized?
                    if (columnWidthInChars == maxCharsPerLine || columnWidthInChars == 0L) {
                        // A column whose width is zero or the whole row spans the full line.
                        columnWidthInChars = maxCharsPerLine

                        //Empty text in such a column is skipped
                        if (currentText.isEmpty()) {
                            extraTexts.add(columnIndex, currentText)
                            continue
                        }
                    }

                    val leftBorderFlag = style.border.borderFlags and ColumnBorder.BORDER_LEFT == ColumnBorder.BORDER_LEFT
                    val rightBorderFlag = style.border.borderFlags and ColumnBorder.BORDER_RIGHT == ColumnBorder.BORDER_RIGHT
                    // Each border takes one char from the content width, and the border char is
                    // added back around the padded text.
                    if (leftBorderFlag) columnWidthInChars -= 1
                    if (rightBorderFlag) columnWidthInChars -= 1

                    when {
                        //this column will overflow to next line
                        currentIndexInLine >= maxCharsPerLine -> {
                            // The line is already full, so all of this column's text moves to the
                            // overflow row and only its border chars, if any, are printed here.
                            hasExtra = true

                            extraForCurrentRow = currentText
                            currentText = ""

                            texts[columnIndex] = currentText

                            columnWidthInChars = 0
                        }
                        //this column will have overflowing text
                        columnWidthInChars < currentText.length -> {
                            hasExtra = true

                            val textsForCurrentRow = splitLongText(currentText, columnWidthInChars)
                            currentText = textsForCurrentRow[0]
                            extraForCurrentRow = textsForCurrentRow[1]

                            // Storing the cut text means a later read of text prints only the part
                            // that fit.
                            texts[columnIndex] = currentText
                        }
                    }

                    // padStart and padEnd never shorten text, so text is only cut by the overflow
                    // cases above.
                    currentText = padTextByStyle(currentText, style.align, columnWidthInChars)

                    if (leftBorderFlag) currentText = "${style.border.borderChar}$currentText"
                    if (rightBorderFlag) currentText += style.border.borderChar

                    extraTexts.add(columnIndex, extraForCurrentRow)

                    lineString.append(currentText)
                    currentIndexInLine += columnWidthInChars
                }
            }

            return lineString.toString()
        }

    /**
     * Splits at the last space inside the column width when it can, dropping that space. Width 10,
     * "hello world foo": the last space is at 5 and the length 15 is at most 10 + 5, so the result
     * is "hello" and "world foo". With no space at or past index width/2 - 1, as in "ab
     * cdefghijklmnop" (space at 2), the text is cut at the width into "ab cdefghi" and "jklmnop".
     */
    private fun splitLongText(originalText: String, columnWidthInChars: Long): Array<String> {
        val indexOfLastCharInCurrentRow =
            getLastCharIndexInColumn(originalText, columnWidthInChars, PADDING_CHARACTER)

        return when {
            textCanBeSplitIntoTwo(
                originalText,
                columnWidthInChars,
                indexOfLastCharInCurrentRow
            ) -> { //the last space found is not beyond the line, so we don't have to crop in the middle of a word
                val extraTextForCurrentRow = getExtraString(originalText, indexOfLastCharInCurrentRow + 1)
                val currentText = originalText.substring(0, indexOfLastCharInCurrentRow)
                arrayOf(currentText, extraTextForCurrentRow)
            }
            indexOfLastCharInCurrentRow != -1 && indexOfLastCharInCurrentRow >= (columnWidthInChars / 2 - 1) -> { //split at the space if it lies in the second half of the column
                val extraTextForCurrentRow = getExtraString(originalText, indexOfLastCharInCurrentRow + 1)
                val currentText = originalText.substring(0, indexOfLastCharInCurrentRow)
                arrayOf(currentText, extraTextForCurrentRow)
            }
            else -> { //otherwise cut the text at the column width
                val extraTextForCurrentRow = getExtraString(originalText, columnWidthInChars.toInt())
                val currentText = originalText.substring(0, columnWidthInChars.toInt())
                arrayOf(currentText, extraTextForCurrentRow)
            }
        }
    }

    private fun textCanBeSplitIntoTwo(
        textForSplitting: String,
        maxLength: Long,
        splittingIndex: Int
    ): Boolean {
        // True when a space was found within maxLength and the text is at most maxLength +
        // splittingIndex chars long.
        return if (splittingIndex != -1
            && splittingIndex <= maxLength
            && textForSplitting.length <= (maxLength + splittingIndex)
        ) {
            true
        } else false
    }

    private fun getExtraString(text: String, substringStartIndex: Int): String {
        // A start index past the end yields an empty string instead of throwing.
        return if (text.length >= substringStartIndex) text.substring(substringStartIndex) else ""
    }


    private fun getLastCharIndexInColumn(
        text: String,
        columnWidthInChars: Long,
        character: Char
    ): Int {
        // Only the first columnWidthInChars chars are searched; the result is -1 when the char is
        // not there.
        val lastSpaceInWord =
            text.substring(0, Math.min(text.length, columnWidthInChars.toInt())).lastIndexOf(character)

        return lastSpaceInWord
    }

    fun getExtraRow(): EscPrintBuilderRow? {
        var extraRow: EscPrintBuilderRow? = null

        // The overflow row reuses this row's columns, so text that is still too long there
        // overflows again when getText reads that row.
        if (hasExtra) {
            extraRow = EscPrintBuilderRow(columns)
            extraRow.writeToRow(*this.extraTexts.toTypedArray())
        }

        return extraRow
    }

    private fun padTextByStyle(text: String, alignment: Align, maxCharNumber: Long): String {
        return when (alignment) {
            Align.START -> text.padEnd(maxCharNumber.toInt(), PADDING_CHARACTER)
            Align.END -> text.padStart(maxCharNumber.toInt(), PADDING_CHARACTER)
            Align.CENTER ->{
                // CENTER pads the left with the floor of half the free space and the right with
                // the rest. Width 10 and "abc" give 3 spaces, "abc", then 4 spaces.
                text.padStart((text.length+(BigDecimal(maxCharNumber - text.length).divide(BigDecimal(2),
                    RoundingMode.FLOOR).toInt())), PADDING_CHARACTER).padEnd(maxCharNumber.toInt(), PADDING_CHARACTER)
            }

        }
    }

    /**
     * borderFlags is a bit mask, and BORDER_LEFT and BORDER_RIGHT can be combined with or.
     */
    data class ColumnBorder(val borderChar: Char, val borderFlags: Int) {
        companion object {
            const val BORDER_NONE = 0
            const val BORDER_LEFT = 0b00001
            const val BORDER_RIGHT = 0b00010
        }
    }

    data class ColumnStyle(val widthInChars: Long, val style: TextStyle, val align: Align, val border: ColumnBorder = ColumnBorder(' ', ColumnBorder.BORDER_NONE))

    enum class Align {
        START, END, CENTER
    }

    enum class TextStyle(val id: Byte) {
        NORMAL(0),
        BOLD(1),
        ITALIC(2),
        UNDERLINE(4),
    }
}
