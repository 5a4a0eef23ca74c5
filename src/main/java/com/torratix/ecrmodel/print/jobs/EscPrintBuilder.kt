/*
 * Collects receipt lines as rows of fixed character width and renders them to one
 * newline-separated string. Rows come from addRow, addTwoColumnRow and newline, and each is an
 * EscPrintBuilderRow whose column widths are derived from charsPerLine. getText reads each row's
 * text, which can leave overflow in the row. The builder then inserts that overflow as a new row
 * right after it and widens the range, so long text wraps over as many lines as needed.
 * concatNonEmpty and useDelimiter are a helper pair for joining field values, and the delimiter is
 * reset after every join.
 */
package com.torratix.ecrmodel.print.jobs

class EscPrintBuilder(val charsPerLine: Long) {

    companion object {
        const val DEFAULT_CONCAT_DELIMITER = ", "
    }

    var textSize: Float = 10f
    val rowCount get() = rows.size
    private val rows = ArrayList<EscPrintBuilderRow>()
    /**
     * A single full-width row with no texts, shared by every newline call. Because its texts stay
     * null its text is empty, so getText emits only a line break for it.
     */
    private val newlineRow by lazy {
        EscPrintBuilderRow(EscPrintBuilderRow.ColumnStyle(charsPerLine, EscPrintBuilderRow.TextStyle.NORMAL,
            EscPrintBuilderRow.Align.START))
            .apply { isNewLine = true }
    }
    /**
     * Reset to the default at the end of each concatNonEmpty call, so a delimiter set by
     * useDelimiter applies to the next call only.
     */
    private var concatDelimiter: String = DEFAULT_CONCAT_DELIMITER

    fun getText() = getText(0, rows.size)

    /**
     * Renders up to rowCount rows from startingRow, separated by line breaks with none after the
     * last row. Overflow rows are inserted into rows itself, so the rendered range grows, and the
     * inserted rows stay in the builder after the call, raising rowCount.
     */
    fun getText(startingRow: Int, rowCount: Int): String {
        val outText = StringBuilder()
        // Capped at rows.size, so asking for more rows than exist renders through the last row.
        var endRow = rowCount.plus(startingRow).coerceAtMost(rows.size)
        var rowIndex = startingRow
        while (rowIndex < endRow) {
            val row = rows[rowIndex]
            // The text must be read before handleExtraRows, because that read is what sets
            // hasExtra and collects the overflow texts.
            appendTextToBuilder(outText, row, endRow, rowIndex)
            // an inserted overflow row extends the range to print
            if (handleExtraRows(row, rowIndex)) {
                // appendTextToBuilder left out the break after the last row of the range, so one
                // is added here before the overflow row that now follows it.
                if (rowIndex + 1 == endRow) outText.append("\n")
                endRow++
            }
            rowIndex++
        }
        return outText.toString()
    }

    private fun appendTextToBuilder(
        outputBuilder: StringBuilder,
        row: EscPrintBuilderRow,
        maxRows: Int,
        currentRow: Int
    ) {
        // Non-empty text gets a trailing break unless it is the last row of the range. An empty
        // row adds a break only when it is a newline row; otherwise it adds nothing.
        val rowText = row.text
        when {
            rowText.isNotEmpty() -> {
                outputBuilder.append(rowText)
                if (currentRow + 1 < maxRows) outputBuilder.append("\n")
            }
            row.isNewLine -> outputBuilder.append("\n")
        }
    }

    /**
     * Inserts the overflow row directly after the current one and clears the row's overflow state,
     * so a later render does not insert it again. Returns true only when a row was inserted.
     */
    private fun handleExtraRows(row: EscPrintBuilderRow, rowPosition: Int): Boolean {
        var added = false
        if (row.hasExtra) {
            row.getExtraRow()?.let { extraRow ->
                rows.add(rowPosition + 1, extraRow)
                added = true
            }
            row.clearExtraRows()
        }
        return added
    }

    fun createTwoColumnRow(
        leftColWidth: Long,
        rightColWidth: Long,
        leftColAlign: EscPrintBuilderRow.Align,
        rightColAlign: EscPrintBuilderRow.Align
    ): EscPrintBuilderRow {
        return EscPrintBuilderRow(
            arrayOf(
                EscPrintBuilderRow.ColumnStyle(leftColWidth, EscPrintBuilderRow.TextStyle.NORMAL, leftColAlign),
                EscPrintBuilderRow.ColumnStyle(rightColWidth, EscPrintBuilderRow.TextStyle.NORMAL, rightColAlign)
            )
        )
    }

    fun addRow(row: EscPrintBuilderRow): EscPrintBuilder {
        rows.add(row)
        return this
    }

    fun addTwoColumnRow(
        leftText: String = "",
        rightText: String = "",
        leftWidth: Long = 0,
        rightWidth: Long = 0,
        leftColAlign: EscPrintBuilderRow.Align = EscPrintBuilderRow.Align.START,
        rightColAlign: EscPrintBuilderRow.Align = EscPrintBuilderRow.Align.END
    ): EscPrintBuilder {
        // Width choice, e.g. with charsPerLine 32: no widths and leftText "Total" give 5 and 27;
        // leftWidth 0 with rightWidth 10 gives 22 and 10. When both widths are given they are used
        // as they are, even if they do not sum to charsPerLine.
        val row = when {
            (leftWidth <= 0) && (rightWidth <= 0) -> {
                val leftTextWidth = leftText.length.toLong().coerceAtMost(charsPerLine)
                createTwoColumnRow(leftTextWidth, charsPerLine - leftTextWidth, leftColAlign, rightColAlign)
            }
            leftWidth <= 0 -> {
                createTwoColumnRow(charsPerLine - rightWidth, rightWidth, leftColAlign, rightColAlign)
            }
            rightWidth <= 0 -> {
                createTwoColumnRow(leftWidth, charsPerLine - leftWidth, leftColAlign, rightColAlign)
            }
            else -> {
                createTwoColumnRow(leftWidth, rightWidth, leftColAlign, rightColAlign)
            }
        }.writeToRow(leftText, rightText)

        return addRow(row)
    }

    fun addRow(
        text: String,
        style: EscPrintBuilderRow.TextStyle = EscPrintBuilderRow.TextStyle.NORMAL,
        align: EscPrintBuilderRow.Align = EscPrintBuilderRow.Align.START
    ): EscPrintBuilder {
        // Empty text adds no row at all; newline is the way to get a blank line.
        if (text.isNotEmpty()) {
            val newRow =
                EscPrintBuilderRow(EscPrintBuilderRow.ColumnStyle(charsPerLine, style, align))
            newRow.writeToRow(text)
            rows.add(newRow)
        }
        return this
    }

    /**
     * Add one or more rows of blank space
     * @param n Number of blank lines to add
     */
    fun newline(n: Long = 1): EscPrintBuilder {
        // An n of zero or less adds nothing, since the range is then empty.
        for (i in 1..n) {
            rows.add(newlineRow)
        }
        return this
    }

    /**
     * Set a different delimiter for the [concatNonEmpty] function
     */
    fun useDelimiter(newDelimiter: String): EscPrintBuilder {
        this.concatDelimiter = newDelimiter
        return this
    }

    /**
     *  Returns a string of all non empty string values separated by [concatDelimiter].
     *
     *  As a default, [concatDelimiter] is [DEFAULT_CONCAT_DELIMITER]. To use a different delimiter, chain the [useDelimiter] function to this one.
     */
    fun concatNonEmpty(vararg values: String): String {
        // Parts appended while the builder is still empty add nothing, so leading and inner empty
        // values are dropped. For example, ("", "a", "", "b") gives "a, b".
        val concatValue = StringBuilder("")
        for (part in values) {
            when {
                concatValue.isEmpty() -> concatValue.append(part)
                part.isNotEmpty() -> concatValue.append(concatDelimiter).append(part)
            }
        }
        concatDelimiter = DEFAULT_CONCAT_DELIMITER
        return concatValue.toString()
    }
}
