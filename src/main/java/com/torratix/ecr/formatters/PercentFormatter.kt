/*
 * Turns a BigDecimal into a percent string, multiplied by 100 with at most two decimals; null
 * gives an empty string.
 */
package com.torratix.ecr.formatters

import java.math.BigDecimal
import java.text.DecimalFormat

open class PercentFormatter {
    companion object {
        fun getString(value: BigDecimal?): String {
            return if (value == null) "" else
                DecimalFormat("#.## %").format(value)
        }
    }
}
