/*
 * Formats a BigDecimal through a DecimalFormat whose pattern is built from the value's own plain
 * digits, using ',' for decimals and '.' for grouping.
 */
package com.torratix.ecr.formatters

import android.os.Build
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.regex.Pattern

class NumberFormatter: FormatterInterface {
    override fun formatNumberValue(value: BigDecimal, keepDecimalPlaces: Boolean): String {
        val pattern = Pattern.compile("(\\+|\\-)?\\d+\\.?\\d*")
        val matcher = pattern.matcher(value.toString())
        // Values whose toString is in exponent form, such as 1E+3, fail the match and are returned
        // as that string unchanged.
        if (!matcher.matches()) return value.toString()

        val formattedValueStr = value.abs().toPlainString()
        val symbols = DecimalFormatSymbols()
        symbols.groupingSeparator = '.'
        symbols.decimalSeparator = ','
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) symbols.minusSign = '-'
        val df = DecimalFormat(formattedValueStr, symbols)
        return df.format(value)
    }
}
