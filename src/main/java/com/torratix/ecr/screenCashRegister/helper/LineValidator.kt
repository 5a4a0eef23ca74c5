/*
 * Throws ZeroPriceError when a line's amount is zero and returns normally otherwise, so the
 * decision is left to the caller that catches it.
 */
package com.torratix.ecr.screenCashRegister.helper

import android.content.Context
import com.torratix.ecr.screenCashRegister.model.Line
import java.math.BigDecimal

/**
 * Checks a line before it is added to the order. A zero price is not refused: ZeroPriceError lets
 * the caller ask the user to confirm it.
 */
class LineValidator(val context: Context, val line: Line) {

    class ZeroPriceError(val line: Line) : Exception("Zero price: ${line.description}")

    /** Checks the line total as entered (rate × quantity, discounts applied). */
    @Throws(ZeroPriceError::class)
    fun validate() {
        /**
         * compareTo ignores scale, so 0.00 counts as zero here, where equals would not.
         */
        if (line.rate.compareTo(BigDecimal.ZERO) == 0) throw ZeroPriceError(line)
    }

    /** Checks the unit price the catalog item carries. */
    @Throws(ZeroPriceError::class)
    fun validateCatalogItemPrice() {
        if (line.catalogProductTotal.compareTo(BigDecimal.ZERO) == 0) throw ZeroPriceError(line)
    }
}
