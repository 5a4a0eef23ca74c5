/*
 * Base class for the key-by-key number entries. incrementBy and decrementBy work only through
 * toBigDecimal() and reset(value), so each subclass's own reset rules apply to the stepped value.
 */
package com.torratix.ecr.screenCashRegister.helper

import java.math.BigDecimal

/**
 * Keeps the value typed into a numeric field one key at a time: add() takes the key typed,
 * removeLast() undoes the last one, output() is the text to show and toBigDecimal() the value.
 */
abstract class InputBuilder {

    /**
     * When true a field may show a lone "-" while the user starts a negative value; it counts as zero.
     */
    open val dashAsZero: Boolean = false

    abstract fun add(character: String)

    abstract fun removeLast()

    abstract fun output(): String

    abstract fun toBigDecimal(): BigDecimal

    abstract fun reset(value: BigDecimal)

    /** Starts over from zero. */
    fun reset() = reset(BigDecimal.ZERO)

    /**
     * Same as output(), but a zero value is shown as "-" where a dash stands for zero.
     */
    open fun outputDashable(): String =
        if (dashAsZero && toBigDecimal().signum() == 0) "-" else output()

    open fun incrementBy(step: Double, max: Double? = null) {
        // BigDecimal.valueOf takes the double's shortest text form, so a step of 0.1 adds exactly
        // 0.1. For example, 1.25 plus 0.5 with max 1.5 gives 1.5.
        var value = toBigDecimal().add(BigDecimal.valueOf(step))
        if (max != null && value > BigDecimal.valueOf(max)) value = BigDecimal.valueOf(max)
        reset(value)
    }

    open fun decrementBy(step: Double) {
        var value = toBigDecimal().subtract(BigDecimal.valueOf(step))
        // Clamped at zero: 0.3 minus 0.5 gives 0, not -0.2.
        if (value.signum() < 0) value = BigDecimal.ZERO
        reset(value)
    }
}
