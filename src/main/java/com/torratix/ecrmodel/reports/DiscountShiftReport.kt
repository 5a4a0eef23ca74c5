/*
 * Holds one discount line of a shift report, with a nullable, mutable type and amount. Equality
 * comes from the data class, and compareTo returns 0 only when both fields match. DiscountType
 * maps each kind to a string resource, read either from shared Resources or from Resources passed
 * in.
 */
package com.torratix.ecrmodel.reports

import android.content.res.Resources

import com.torratix.ecrmodel.R

import java.math.BigDecimal

data class DiscountShiftReport(
        var discountType: DiscountType? = null,
        var discountAmount: BigDecimal? = null): Comparable<DiscountShiftReport> {

    // Only tells equal (0) from different (-1); no real ordering.
    override fun compareTo(other: DiscountShiftReport): Int {
        return when {
            discountType != other.discountType -> -1
            discountAmount != other.discountAmount -> -1
            else -> 0
        }
    }

    enum class DiscountType(private val resourceId: Int) {
        DISCOUNT_AMOUNT(R.string.report_label_amount_discount),
        PERCENT_DISCOUNT(R.string.report_label_percent_discount),
        TOTAL_DISCOUNT(R.string.total_discount);

        companion object {
            /**
             * These Resources are shared by all constants. They stay null until setResources is
             * called, and a later call replaces them for every type.
             */
            private var resources: Resources? = null

            fun setResources(_resources: Resources) {
                resources = _resources
            }
        }
        /**
         * Before setResources is called, this falls back to the constant name, for example
         * TOTAL_DISCOUNT.
         */
        override fun toString(): String = resources?.getString(resourceId) ?: super.toString()
        /**
         * Uses only the given resources, so a caller can choose the locale per call.
         */
        fun getLocalisedString(localeResources: Resources) =
                localeResources.getString(resourceId)
    }
}
