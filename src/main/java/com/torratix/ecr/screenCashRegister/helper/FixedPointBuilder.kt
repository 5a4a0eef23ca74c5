/*
 * Turns numpad keys into a decimal value stored as a digit string plus a sign flag. toBigDecimal
 * scales that string by the fixed number of decimals, and output formats it for display. reset
 * loads a value and marks the next key as the first; add and removeLast edit the digits within
 * maxLength and maxValue. The subclasses only fix the decimals, the limits or the symbol, and
 * PrecisionQuantityBuilder adds whole-number entry through setValue.
 */
package com.torratix.ecr.screenCashRegister.helper

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

/**
 * Cash register style entry with a fixed number of decimals: each digit typed shifts the value one
 * place to the left, so typing 1, 2, 3 with two decimals gives 1.23. The first key typed after a
 * reset starts a new value instead of extending the shown one.
 */
open class FixedPointBuilder(
    startingValue: BigDecimal,
    val decimals: Int,
    private val showGroupingSymbol: Boolean = false,
    private val symbol: String = "",
    private val maxLength: Int = DEFAULT_MAX_LENGTH,
    private val signAllowed: Boolean = false,
    private val maxValue: BigDecimal? = null
) : InputBuilder() {

    companion object {
        const val DEFAULT_MAX_LENGTH = 10
    }

    /**
     * Unscaled digits without leading zeros, where an empty string stands for zero; with two
     * decimals, "123" is 1.23.
     */
    private var digits: String = ""
    private var negative = false
    protected var firstKey = true
        private set

    override val dashAsZero: Boolean
        get() = signAllowed

    init {
        reset(startingValue)
    }

    override fun add(character: String) {
        // Any first key, even one ignored below, clears the value and the sign.
        if (firstKey) {
            digits = ""
            negative = false
            firstKey = false
        }
        if (character == "-") {
            if (signAllowed) negative = !negative
            return
        }
        if (character.length != 1 || !character[0].isDigit()) return
        // A leading zero adds nothing, so the digits never start with 0.
        if (digits.isEmpty() && character == "0") return
        // The limit counts the decimals too: 10 digits with two decimals allow at most
        // 99999999.99.
        if (digits.length >= maxLength) return
        val candidate = digits + character
        // For example, a PercentBuilder at 100.00 refuses another digit, because 1000.00 is above
        // 100.
        if (maxValue != null && BigDecimal(candidate).movePointLeft(decimals) > maxValue) return
        digits = candidate
    }

    override fun removeLast() {
        // A backspace keeps the shown value instead of starting over. On an empty value it drops
        // the minus sign.
        firstKey = false
        if (digits.isNotEmpty()) {
            digits = digits.dropLast(1)
        } else {
            negative = false
        }
    }

    override fun toBigDecimal(): BigDecimal {
        // movePointLeft gives the result a scale of exactly decimals, so the value always has that
        // scale.
        val value = if (digits.isEmpty()) BigDecimal.ZERO.setScale(decimals) else BigDecimal(digits).movePointLeft(decimals)
        return if (negative) value.negate() else value
    }

    override fun output(): String {
        val pattern = StringBuilder(if (showGroupingSymbol) "#,##0" else "0")
        if (decimals > 0) pattern.append('.').append("0".repeat(decimals))
        // Separators follow the default locale. The value already has the pattern's scale, so
        // formatting does not round.
        val text = DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance()).format(toBigDecimal())
        return if (symbol.isEmpty()) text else "$text $symbol"
    }

    override fun reset(value: BigDecimal) {
        setValue(value)
        firstKey = true
    }

    /** Replaces the value without counting as a reset: the next key extends it. */
    protected fun setValue(value: BigDecimal) {
        // Rounds half up to fit: 1.235 with two decimals stores "124", and zero trims to an empty
        // string. Neither maxLength nor maxValue is applied here.
        val scaled = value.setScale(decimals, RoundingMode.HALF_UP)
        negative = scaled.signum() < 0
        digits = scaled.abs().unscaledValue().toString().trimStart('0')
        firstKey = false
    }
}

/** Amount of money with two decimals; writingSymbol lets the user type a minus sign. */
open class RateBuilder(
    startingValue: BigDecimal,
    writingSymbol: Boolean = false,
    allowZeroAtTheEnd: Boolean = false
) : FixedPointBuilder(startingValue, 2, signAllowed = writingSymbol)

/** Amount in a given currency, with its own number of decimals and unit symbol. */
open class CurrencyRateBuilder(
    amount: BigDecimal,
    showGroupingSymbol: Boolean = false,
    decimals: Int = 2,
    currencyUnit: String = "",
    maxLength: Int = DEFAULT_MAX_LENGTH
) : FixedPointBuilder(amount, decimals, showGroupingSymbol, currencyUnit, maxLength)

/** Percentage with two decimals, never above 100. */
open class PercentBuilder(
    startingValue: BigDecimal
) : FixedPointBuilder(startingValue, 2, maxValue = BigDecimal("100"))

/**
 * Quantity with a given number of decimals and an optional unit symbol. With the multiplier on,
 * keys count whole pieces (typing 1, 2 gives 12) instead of filling the decimals.
 */
open class PrecisionQuantityBuilder(
    startingValue: BigDecimal,
    showGroupingSymbol: Boolean = false,
    precision: Int = 2,
    unitSymbol: String = "",
    private val maxLength: Int = DEFAULT_MAX_LENGTH
) : FixedPointBuilder(startingValue, precision, showGroupingSymbol, unitSymbol, maxLength) {

    fun add(character: String, multiplierEnabled: Boolean) {
        if (!multiplierEnabled) return add(character)
        if (character.length != 1 || !character[0].isDigit()) return
        // The first key starts from zero; otherwise the fraction is dropped, so 3.75 followed by 2
        // gives 32.00.
        val whole = if (firstKey) BigDecimal.ZERO else toBigDecimal().setScale(0, RoundingMode.DOWN)
        val next = whole.multiply(BigDecimal.TEN).add(BigDecimal(character))
        // The limit counts the decimal places too: with precision 2 and maxLength 10, at most 8
        // whole digits fit.
        if (next.setScale(decimals).unscaledValue().toString().length > maxLength) return
        setValue(next)
    }

    fun removeLast(multiplierEnabled: Boolean) {
        if (!multiplierEnabled) return removeLast()
        // Drops the last whole digit along with the fraction, so 32.50 becomes 3.00.
        setValue(toBigDecimal().setScale(0, RoundingMode.DOWN).divideToIntegralValue(BigDecimal.TEN))
    }
}
