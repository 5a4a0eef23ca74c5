/*
 * Holds one instance of each formatter type. The price and date formatters also have explicit
 * getter functions, so their property getters are renamed for the JVM to avoid a name clash.
 */
package com.torratix.ecr

import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.formatters.QuantityFormatter

class FormatterRegistry {
    fun getPriceFormatter() = priceFormatter
    @get:JvmName("priceFormatterValue") var priceFormatter: PriceFormatter = PriceFormatter()
    var numberFormatter: NumberFormatter = NumberFormatter()
    fun getDateFormatter() = dateFormatter
    @get:JvmName("dateFormatterValue") val dateFormatter: DateFormatter = DateFormatter()
    var quantityFormatter: QuantityFormatter = QuantityFormatter()
}
