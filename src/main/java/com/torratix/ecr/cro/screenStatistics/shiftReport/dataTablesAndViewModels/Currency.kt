/*
 * Chooses a currency code for a date or reporting period by comparing calendar years against
 * yearFilter2023. It then formats amounts with that code through a PriceFormatter. The data tables
 * call defaultCurrencyFormattedText, which derives the code from getPeriodCurrency. Every
 * formatting function returns null when no formatter is given.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels

import android.text.SpannableString
import android.util.Log
import com.torratix.ecr.cro.Const
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecrmodel.Model
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Currency {

    private const val yearFilter2023 = 2023

    /**
     * Only the exact HRK code maps to the HRK symbol. Any other string, including an unknown code,
     * gets the EURO symbol.
     */
    fun getCurrencySymbol(currency : String): String {
        return if(currency == Const.Currencies.HRK.code)
            Const.Currencies.HRK.symbol
        else
            Const.Currencies.EURO.symbol
    }

    /**
     * The year is formatted as text with the default locale and then parsed. A date in 2022 gives
     * 2022 and the HRK code, and a date in 2023 gives the EURO code.
     */
    fun getCurrency(date : Date) : String {
        val year = SimpleDateFormat("yyyy", Locale.getDefault()).format(date)

        return if(year.toInt() < yearFilter2023)
            Const.Currencies.HRK.code
        else
            Const.Currencies.EURO.code
    }

    /**
     * Returns HRK only when both ends fall before 2023. A period starting in 2022 and ending in
     * 2023 returns the EURO code.
     */
    fun getPeriodCurrency(startDate : Date, endDate : Date) : String {
        val startYear = SimpleDateFormat("yyyy", Locale.getDefault()).format(startDate)
        val endYear = SimpleDateFormat("yyyy", Locale.getDefault()).format(endDate)

        return if(startYear.toInt() < yearFilter2023 && endYear.toInt() < yearFilter2023)
            Const.Currencies.HRK.code
        else
            Const.Currencies.EURO.code
    }

    fun defaultCurrencyFormattedText(
        value : BigDecimal?,
        model : Model?,
        startDate : Date,
        endDate : Date,
        priceFormatter: PriceFormatter?
    ) : SpannableString? {

        // The start date, end date and chosen code are written to the debug log on every call.
        val currency = getPeriodCurrency(startDate, endDate)
        Log.d("## startDate", startDate.toString())
        Log.d("## endDate", endDate.toString())
        Log.d("## currency", currency)

        // getPeriodCurrency never returns null, so this branch always runs and getSpannableString is
        // never reached here.
        return if(currency != null){
            priceFormatter?.currencyFormattedText(value = value, model = model, currencyCode = currency)
        } else{
            priceFormatter?.getSpannableString(value)
        }
    }

    fun integerDefaultCurrencyFormattedText(
        value : BigDecimal?,
        model : Model?,
        priceFormatter: PriceFormatter?,
        startDate : Date,
        endDate : Date
    ) : SpannableString? {

        // Without a model, the amount is formatted as an integer with no currency code, and the
        // dates are not examined.
        if(model == null){
            return priceFormatter?.getIntegerSpannableString(value)
        }

        val currency = getPeriodCurrency(startDate, endDate)

        return priceFormatter?.integerCurrencyFormattedText(value = value, model = model, currencyCode = currency)
    }
}
