/*
 * Contract for turning a BigDecimal into display text, with keepDecimalPlaces defaulting to false.
 */
package com.torratix.ecr.formatters

import java.math.BigDecimal

interface FormatterInterface {
    fun formatNumberValue(value: BigDecimal, keepDecimalPlaces: Boolean = false): String
}
