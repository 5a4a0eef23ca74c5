/*
 * Pairs an optional decimal digit count with a label, and toString returns the label.
 */
package com.torratix.ecr.views

import java.io.Serializable

open class WeightProductDecimalCount(var decimalDigit: Int?, var label: String) : Serializable {
    override fun toString() = label
}
