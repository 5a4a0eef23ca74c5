/*
 * Formats a BigDecimal quantity with '.' grouping and ',' decimal separators, and can trim the
 * decimal part. Values whose string form is not a plain signed decimal, such as scientific
 * notation, are returned as they are.
 */
package com.torratix.ecr.formatters

import android.os.Build
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.regex.Pattern

class QuantityFormatter : FormatterInterface {

    override fun formatNumberValue(value: BigDecimal, keepDecimalPlaces: Boolean): String {
        // Values that don't look like plain numbers are returned unformatted
        val number = value.toString()
        // Accepts an optional sign, digits, an optional '.', then optional digits; "1E+3" fails
        // and is returned as is.
        val pattern = Pattern.compile("(\\+|\\-)?\\d+\\.?\\d*")
        val matches = pattern.matcher(number).matches()
        return if (matches) {

            val absValue = value.abs()
            // Used as the DecimalFormat pattern, so it is built from the unsigned plain digits.
            val pattern = absValue.toPlainString()

            val symbols = DecimalFormatSymbols()
            symbols.groupingSeparator = '.'
            symbols.decimalSeparator = ','
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) symbols.minusSign = '-'

            val formatter = DecimalFormat(pattern, symbols)
            var stringPrice = formatter.format(value)
            // Drop an all-zero two-digit decimal part, otherwise trim trailing zeros
            if (!keepDecimalPlaces) stringPrice = when (stringPrice.endsWith("${symbols.decimalSeparator}00", true)) {
                // "12,00" becomes "12".
                true -> stringPrice.dropLast(3)
                // Trailing zeros go only when a separator is present, so "12,50" becomes "12,5"
                // and "1.200" is left as it is.
                false -> if (stringPrice.contains(symbols.decimalSeparator)) stringPrice.dropLastWhile { it == '0' } else stringPrice
            }

            stringPrice

        } else
            value.toString()
    }
}
