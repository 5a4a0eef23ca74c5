/*
 * Keeps an in-memory registry of Currency objects keyed by code and converts amounts between the
 * base currency and foreign currencies, using exchange rates read from the model's currency
 * configuration. Registration keeps the first currency given for a code, and lookup returns null
 * for an unknown code. Both converters are replaceable function properties that return null when
 * the configuration has no rate for the code.
 */
package com.torratix.ecrmodel.currency

import com.torratix.ecrmodel.Manager
import com.torratix.ecrmodel.Model

import java.math.BigDecimal
import java.math.RoundingMode

class CurrenciesManager(model: Model) : Manager(model) {

    val registeredCurrencies = mutableMapOf<String, Currency>()

    fun getFromCode(code: String): Currency? {
        val list = registeredCurrencies.asIterable().filter { it.key == code }
        return if (list.isNotEmpty()) list.first().value else null
    }

    fun registerCurrency(currency: Currency) {
        // an already registered code keeps its first currency
        if (registeredCurrencies.containsKey(currency.code)) return

        registeredCurrencies[currency.code] = currency
    }

    fun verifyBaseCurrency(code: String) {
        // no verification is performed
    }

    /**
     * The foreign amount is the base amount divided by the configured rate, rounded half-up to two
     * decimals; for example, 100 with rate 4 gives 25.00 and 10 with rate 3 gives 3.33.
     */
    var calculateAmountInForeignCurrency: (amount: BigDecimal, paidWithCurrency: String) -> BigDecimal? = { amount, paidWithCurrency ->
        val currencyObjectFromCode = model.configService.config.currency.getCurrencyConfigObject(paidWithCurrency)
        val exchangeRate = currencyObjectFromCode?.exchangeRate
        if (exchangeRate != null) amount.divide(exchangeRate, 2, RoundingMode.HALF_UP) else null
    }

    /**
     * This is the inverse of the foreign conversion: it multiplies by the rate and then rounds
     * half-up to two decimals, so 25 with rate 4 gives 100.00.
     */
    var calculateAmountInBaseCurrency: (amount: BigDecimal, foreignCurrencyCode: String) -> BigDecimal? = { amount, foreignCurrencyCode ->
        val currencyObjectFromCode = model.configService.config.currency.getCurrencyConfigObject(foreignCurrencyCode)
        val exchangeRate = currencyObjectFromCode?.exchangeRate
        if (exchangeRate != null) amount.times(exchangeRate).setScale(2, RoundingMode.HALF_UP) else null
    }

    companion object {
        const val TAG = "CurrenciesManager"
    }
}
