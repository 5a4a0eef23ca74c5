/*
 * Formats money amounts with ',' as the decimal separator and '.' as the grouping separator,
 * either as plain strings or as SpannableStrings whose number part is bold and enlarged by 1.2.
 * getString is the core: it picks a decimal pattern from a precision, rounds half up and formats.
 * The spannable and currency methods build on its output and append a symbol looked up through the
 * Model's currenciesManager. The currency code comes from the configuration's default or base
 * code, or from the years of a start and end date. A null value becomes EMPTY_VALUE_SIGN.
 */
package com.torratix.ecr.formatters

import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.utils.Const
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class PriceFormatter {

    companion object {
        /**
         * Keeps the last three characters of two-decimal output, meaning the separator and two
         * digits, out of the bold span.
         */
        const val SYMBOL_LENGTH = 3
        const val EMPTY_VALUE_SIGN = "-"
        const val FORMAT_PATTERN_0_DEC = "#,##0"
        const val FORMAT_PATTERN_1_DEC = "#,##0.0"
        const val FORMAT_PATTERN_2_DEC = "#,##0.00"
        const val FORMAT_PATTERN_3_DEC = "#,##0.000"
        const val FORMAT_PATTERN_4_DEC = "#,##0.0000"
        const val DECIMAL_SEPARATOR = ','
        const val GROUPING_SEPARATOR = '.'
    }

    fun getString(value: BigDecimal?, vararg args: Any?): String {
        if (value == null) {
            return EMPTY_VALUE_SIGN
        }
        // The first extra argument, if present, is cast to Int and used as the precision. Any
        // precision outside 0..4 falls back to two decimals.
        val precision: Int = if (args.isNotEmpty()) args[0] as Int else 2
        val pattern: String = when (precision) {
            0 -> FORMAT_PATTERN_0_DEC
            1 -> FORMAT_PATTERN_1_DEC
            2 -> FORMAT_PATTERN_2_DEC
            3 -> FORMAT_PATTERN_3_DEC
            4 -> FORMAT_PATTERN_4_DEC
            else -> FORMAT_PATTERN_2_DEC
        }
        val symbols = DecimalFormatSymbols().apply {
            groupingSeparator = GROUPING_SEPARATOR
            decimalSeparator = DECIMAL_SEPARATOR
            // minusSign is set to '-' only above SDK level Q; older versions keep the
            // DecimalFormatSymbols default.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) minusSign = '-'
        }
        // setScale rounds first, so HALF_UP rather than DecimalFormat's own rounding mode decides
        // the last digit. For example, 1234.5675 at precision 3 gives 1.234,568.
        return DecimalFormat(pattern, symbols).format(value.setScale(precision, RoundingMode.HALF_UP))
    }

    fun getSpannableString(value: BigDecimal?, precision: Int? = 2): SpannableString {
        val stringVal = getString(value, precision)
        return SpannableString(stringVal).apply {
            // The span covers all but the last SYMBOL_LENGTH characters, so 1.234,56 styles only
            // 1.234. Strings shorter than three characters, such as EMPTY_VALUE_SIGN, are spanned
            // whole.
            val upperBound = takeIf { it.length >= SYMBOL_LENGTH }?.let { it.length - SYMBOL_LENGTH } ?: length
            setSpan(StyleSpan(Typeface.BOLD), 0, upperBound, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            setSpan(RelativeSizeSpan(1.20f), 0, upperBound, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }

    /**
     * Falls back to getSpannableString with no symbol when the model, or any link in the chain
     * down to defaultCurrencyCode, is null.
     */
    fun defaultCurrencyFormattedText(value: BigDecimal?, model: Model?): SpannableString =
        model?.configService?.config?.currency?.defaultCurrencyCode?.let { defaultCurrencyCode ->
            currencyFormattedText(value, model, defaultCurrencyCode)
        } ?: getSpannableString(value)

    /**
     * Works the same as defaultCurrencyFormattedText, but uses baseCurrencyCode.
     */
    fun baseCurrencyFormattedText(value: BigDecimal?, model: Model?): SpannableString =
        model?.configService?.config?.currency?.baseCurrencyCode?.let { baseCurrencyCode ->
            currencyFormattedText(value, model, baseCurrencyCode)
        } ?: getSpannableString(value)

    fun currencyFormattedText(value: BigDecimal?, model: Model?, currencyCode: String): SpannableString {
        val stringVal = getString(value)
        val spannableString = SpannableString(stringVal)
        // The bound is measured on the number alone, so the appended space and symbol stay outside
        // the bold, enlarged span.
        val upperBound = spannableString.takeIf { it.length >= SYMBOL_LENGTH }?.let { it.length - SYMBOL_LENGTH } ?: spannableString.length

        return SpannableString("$spannableString ${model?.currenciesManager?.getFromCode(currencyCode)?.symbol}").apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, upperBound, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            setSpan(RelativeSizeSpan(1.20f), 0, upperBound, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }

    /* yearFilter2023*/
    private val yearFilter2023 = 2023

    /**
     * Chooses the currency code from the years of startDate and endDate, then formats through
     * currencyFormattedText with that code's symbol.
     */
    fun defaultCurrencyFormattedText(value: BigDecimal?, model: Model?, startDate: Date, endDate: Date, priceFormatter: PriceFormatter?): SpannableString? {
        val currency = setCurrency(startDate, endDate)

        Log.d("## startDate", startDate.toString())
        Log.d("## endDate", endDate.toString())
        Log.d("## currency", currency)
        return if (currency != null) this.currencyFormattedText(value, model, currency) else priceFormatter?.getSpannableString(value)
    }

    /**
     * Formats each date as a year in the default locale and compares the numbers. The result is
     * HRK only when both years are below yearFilter2023; otherwise it is EURO, so a period that
     * crosses the boundary counts as EURO.
     */
    private fun setCurrency(startDate: Date, endDate: Date): String {
        val dateFormatter = SimpleDateFormat("yyyy", Locale.getDefault())
        val startYear = dateFormatter.format(startDate)
        val endYear = dateFormatter.format(endDate)

        if (startYear.toInt() < yearFilter2023 && endYear.toInt() < yearFilter2023) {
            return Const.Currencies.HRK.code
        }

        return Const.Currencies.EURO.code
    }
    /* end yearFilter2023 */

    fun getIntegerSpannableString(value: BigDecimal?): SpannableString =
        SpannableString(getString(value, 0)).apply {
            // With no decimals there is no suffix to exclude, so the whole string is styled.
            val upperBound = this.length
            setSpan(StyleSpan(Typeface.BOLD), 0, upperBound, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            setSpan(RelativeSizeSpan(1.20f), 0, upperBound, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }


    /**
     * Unlike defaultCurrencyFormattedText, a blank defaultCurrencyCode also falls back to the
     * integer form with no symbol.
     */
    fun integerDefaultCurrencyFormattedText(value: BigDecimal?, model: Model?): SpannableString {
        if (model == null) {
            return getIntegerSpannableString(value)
        }
        val defaultCurrencyCode = model.configService.config.currency.defaultCurrencyCode

        return if (defaultCurrencyCode.isNullOrBlank()) {
            getIntegerSpannableString(value)
        } else {
            integerCurrencyFormattedText(value, model, defaultCurrencyCode)
        }
    }

    fun integerBaseCurrencyFormattedText(value: BigDecimal?, model: Model?): SpannableString {
        if (model == null) {
            return getIntegerSpannableString(value)
        }
        val baseCurrencyCode = model.configService.config.currency.baseCurrencyCode

        return if (baseCurrencyCode.isNullOrBlank()) {
            getIntegerSpannableString(value)
        } else {
            integerCurrencyFormattedText(value, model, baseCurrencyCode)
        }
    }

    fun integerCurrencyFormattedText(value: BigDecimal?, model: Model?, currencyCode: String): SpannableString =
        model?.let {
            val stringVal = getString(value, 0)
            val spannableString = SpannableString(stringVal)
            // The bound is the length of the number alone, so the whole number is styled and the
            // appended symbol is not.
            val upperBound = spannableString.length
            val textWithSymbol = SpannableString("$spannableString ${model.currenciesManager.getFromCode(currencyCode)?.symbol}")

            textWithSymbol.apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, upperBound, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                setSpan(RelativeSizeSpan(1.20f), 0, upperBound, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }
        } ?: getIntegerSpannableString(value)

    /**
     * Returns a plain String: the value is rounded to scale with roundingMode, then formatted with
     * FORMAT_PATTERN_2_DEC and the class separator constants. For example, 1234.567 gives
     * 1.234,57, or 1234,57 when useGrouping is false.
     */
    fun formatValue(value: BigDecimal?,
                    scale: Int = 2,
                    roundingMode: RoundingMode = RoundingMode.HALF_UP,
                    useGrouping: Boolean = true,
                    groupingSeparator: Char? = GROUPING_SEPARATOR,
                    decimalSeparator: Char? = DECIMAL_SEPARATOR): String =

        if (value == null) EMPTY_VALUE_SIGN else
            DecimalFormatSymbols().run {
                this.groupingSeparator = GROUPING_SEPARATOR
                this.decimalSeparator = DECIMAL_SEPARATOR
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) minusSign = '-'
                DecimalFormat(FORMAT_PATTERN_2_DEC, this).apply {
                    if (!useGrouping) isGroupingUsed = useGrouping
                }.format(value.setScale(scale, roundingMode))
            }

    /**
     * Without a model, the result is whatever formatValue returns. With a model, the currency
     * comes from the two dates when both are given, otherwise from currencyCode or the default
     * code. Its symbol is appended after a space, and a null code gives an empty symbol.
     */
    fun formatValueToCurrency(value: BigDecimal?,
                    scale: Int = 2,
                    roundingMode: RoundingMode = RoundingMode.HALF_UP,
                    model: Model?,
                    useGrouping: Boolean = true,
                    groupingSeparator: Char? = GROUPING_SEPARATOR,
                    decimalSeparator: Char? = DECIMAL_SEPARATOR,
                    currencyCode: String? = null,
                    starDate: Date? = null,
                    endDate: Date? = null): String =

        if (value == null) EMPTY_VALUE_SIGN else
            if (model == null) {
                formatValue(value, scale, roundingMode, useGrouping, groupingSeparator, decimalSeparator)
            } else {
                (if (starDate != null && endDate != null) {
                    getCurrency(starDate, endDate)
                } else {
                    currencyCode ?: model.configService.config.currency.defaultCurrencyCode
                }).let { currency ->
                    if (currency != null) model.currenciesManager.getFromCode(currency)?.symbol else ""
                }.let { currencySymbol ->
                    DecimalFormatSymbols().run {
                        this.groupingSeparator = GROUPING_SEPARATOR
                        this.decimalSeparator = DECIMAL_SEPARATOR
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) minusSign = '-'
                        DecimalFormat(FORMAT_PATTERN_2_DEC, this).apply {
                            if (!useGrouping) isGroupingUsed = useGrouping
                        }.let {
                            // For example, 1234.5 gives 1.234,50, then a space, then the symbol.
                            it.format(value.setScale(scale, roundingMode)) + " $currencySymbol"
                        }
                    }
                }
            }

    /**
     * Works like currencyFormattedText, except the caller passes the symbol text directly, so no
     * Model lookup is made.
     */
    fun formatValueWithSymbol(value: BigDecimal?, symbol: String): SpannableString {
        val stringVal = getString(value)
        val spannableString = SpannableString(stringVal)
        val upperBound = spannableString.takeIf { it.length >= SYMBOL_LENGTH }?.let { it.length - SYMBOL_LENGTH } ?: spannableString.length

        return SpannableString("$spannableString $symbol").apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, upperBound, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            setSpan(RelativeSizeSpan(1.20f), 0, upperBound, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }

    /* c date filter */
    fun getCurrency(startDate: Date, endDate: Date): String {
        // Applies the same year rule as setCurrency: both years below yearFilter2023 give HRK,
        // anything else gives EURO.
        val dateFormatter = SimpleDateFormat("yyyy", Locale.getDefault())
        val startYear = dateFormatter.format(startDate)
        val endYear = dateFormatter.format(endDate)

        if (startYear.toInt() < yearFilter2023 && endYear.toInt() < yearFilter2023) {
            return Const.Currencies.HRK.code
        }

        return Const.Currencies.EURO.code
    }
    /* end c date filter */
}
