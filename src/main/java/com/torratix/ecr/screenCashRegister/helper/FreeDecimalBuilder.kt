/*
 * Turns single key presses into a decimal number held as two digit strings, before and after the
 * separator, plus a flag for whether the separator was typed. add() and removeLast() edit those
 * strings, and output() renders them with the locale's separator. toBigDecimal() parses them with
 * a dot in every locale. reset() loads a value and arms firstKey, so the next key press replaces
 * the loaded value instead of appending to it. The three subclasses only set the decimal limit.
 */
package com.torratix.ecr.screenCashRegister.helper

import java.math.BigDecimal
import java.text.DecimalFormatSymbols

/**
 * Entry where the user types the decimal separator: "1", ",", "5" gives 1.5. At most maxDecimals
 * digits are taken after the separator (null: no limit).
 */
open class FreeDecimalBuilder(
    startingValue: BigDecimal,
    private val maxDecimals: Int?,
    decimalMarked: Boolean = false,
    private val clearAllOnFirstBackspace: Boolean = true,
    private val maxLength: Int = 12
) : InputBuilder() {

    /**
     * Used for display only; the comma key, the dot key and this character are all accepted as the
     * separator.
     */
    private val separator = DecimalFormatSymbols.getInstance().decimalSeparator
    private var integerPart = ""
    private var decimalPart = ""
    private var marked = decimalMarked
    private var firstKey = true

    init {
        reset(startingValue)
        // Reapplied after reset(), which sets marked from the decimal digits alone, so a requested
        // marker survives a starting value with no decimals.
        marked = decimalMarked || decimalPart.isNotEmpty()
    }

    override fun add(character: String) {
        if (firstKey) {
            integerPart = ""
            decimalPart = ""
            marked = false
            firstKey = false
        }
        if (character == "," || character == "." || character == separator.toString()) {
            if (maxDecimals != 0) marked = true
            return
        }
        if (character.length != 1 || !character[0].isDigit()) return
        // Caps the total number of digits: with maxLength 12, a thirteenth digit is dropped
        // wherever it would go.
        if (integerPart.length + decimalPart.length >= maxLength) return
        if (marked) {
            if (maxDecimals == null || decimalPart.length < maxDecimals) decimalPart += character
        } else {
            // A lone zero is replaced, so typing 0 then 7 gives 7, not 07.
            integerPart = if (integerPart == "0") character else integerPart + character
        }
    }

    override fun removeLast() {
        if (firstKey && clearAllOnFirstBackspace) {
            integerPart = ""
            decimalPart = ""
            marked = false
            firstKey = false
            return
        }
        firstKey = false
        when {
            // Undo runs "1.5" to "1." to "1" (the marker is dropped) to empty, which shows as 0.
            decimalPart.isNotEmpty() -> decimalPart = decimalPart.dropLast(1)
            marked -> marked = false
            else -> integerPart = integerPart.dropLast(1)
        }
    }

    override fun output(): String {
        val whole = integerPart.ifEmpty { "0" }
        return if (marked) "$whole$separator$decimalPart" else whole
    }

    override fun toBigDecimal(): BigDecimal =
        BigDecimal(integerPart.ifEmpty { "0" } + if (decimalPart.isNotEmpty()) ".$decimalPart" else "")

    override fun reset(value: BigDecimal) {
        // The sign is dropped and trailing zeros stripped: 2.50 loads as "2.5", 100 stays "100",
        // and 0.05 gives integer "" and decimals "05".
        val plain = value.abs().stripTrailingZeros().toPlainString()
        integerPart = plain.substringBefore('.').trimStart('0')
        decimalPart = if (plain.contains('.')) plain.substringAfter('.') else ""
        // Extra decimals are cut, not rounded: 1.239 with a limit of 2 loads as 1.23.
        if (maxDecimals != null && decimalPart.length > maxDecimals) decimalPart = decimalPart.take(maxDecimals)
        marked = decimalPart.isNotEmpty()
        firstKey = true
    }
}

/** Exchange rates, factors and the like: any number of decimals. */
open class FloatingPointInputBuilder(
    startingValue: BigDecimal,
    allowedBackSpaceOnFirstKeyPressToBeClearedAll: Boolean = true
) : FreeDecimalBuilder(startingValue, null, clearAllOnFirstBackspace = allowedBackSpaceOnFirstKeyPressToBeClearedAll)

/** Quantity typed with its separator, up to decimalsRequired decimals. */
open class DecimalQuantityBuilder(
    startingValue: BigDecimal,
    decimalMarked: Boolean = false,
    decimalsRequired: Int = 2
) : FreeDecimalBuilder(startingValue, decimalsRequired, decimalMarked)

/** Quantity typed with its separator, up to three decimals. */
open class QuantityBuilder(
    startingValue: BigDecimal,
    decimalMarked: Boolean = false
) : FreeDecimalBuilder(startingValue, 3, decimalMarked)
