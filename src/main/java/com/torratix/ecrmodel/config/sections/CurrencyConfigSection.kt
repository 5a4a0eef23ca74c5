/*
 * Reads and writes the currency configuration: the section-wide base and default currency codes,
 * plus per-currency entries whose keys carry the currency code as a prefix. Reads go through
 * findConfigItem and findConfigurables. The base currency is never read from storage; it is built
 * on the spot as active with a rate of one. The list methods walk the currencies manager's
 * registered map, resolve each code through getCurrencyConfigObject, then filter by base code and
 * active flag. Writes check the WRITE_CURRENCIES permission, submit prefixed key/value pairs
 * through configService.submitValues, and post the completion back to the caller's looper.
 */
package com.torratix.ecrmodel.config.sections

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.config.BaseCurrencyNotAvailableError
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.CurrencyConfigSectionError
import com.torratix.ecrmodel.config.ModifyBaseCurrencyError
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import com.torratix.ecrmodel.utils.Const
import java.math.BigDecimal
import java.util.Date

class CurrencyConfigSection(configService: ConfigService) : ConfigSection<CurrencyConfigObject>(configService) {

  companion object {
    const val TAG = "CurrencyConfigSection"
    const val SECTION_ID = "currency"
    const val KEY_DEFAULT_CURRENCY_CODE = "default_currency"
    const val KEY_BASE_CURRENCY_CODE = "baseCurrency"
  }

  override val sectionId = SECTION_ID
  /**
   * The two section-wide keys sit alongside per-currency field names; updateCurrency writes those
   * field names prefixed by the code, e.g. "USD:exchangeRate".
   */
  override val validKeys = listOf(KEY_DEFAULT_CURRENCY_CODE, KEY_BASE_CURRENCY_CODE, "code", "active", "exchangeRate", "exchangeRateModTime")

  override fun createConfigurable(): CurrencyConfigObject {
    return CurrencyConfigObject()
  }

  /**
   * Returns null for a null or blank code. The base code short-circuits to a built object (active,
   * rate ONE), so a stored entry under the base code is never returned here.
   */
  fun getCurrencyConfigObject(code: String?): CurrencyConfigObject? {
    if (code.isNullOrBlank()) {
      Log.d(TAG, "code was null or blank")
      return null
    }

    if (code == getBaseCurrencyCode()) {
      return CurrencyConfigObject(code, true, BigDecimal.ONE)
    }

    val currencyList = findConfigurables(code)
    // The body returns on the first element, so only the first match counts; an empty list falls
    // through to the null return.
    for(currencyObject in currencyList) {
      return currencyObject
    }

    Log.d(TAG, "There was no currencyObject found for code '$code'")
    return null
  }

  fun getDefaultCurrencyCode(): String {
    // A missing item falls back to the EURO code; a stored non-String value would make the cast
    // throw ClassCastException.
    val defaultCurrencyCode = findConfigItem(KEY_DEFAULT_CURRENCY_CODE)?.value as String?
    return defaultCurrencyCode ?: Const.Currencies.EURO.code
  }

  /**
   * The JvmName annotations give these getters distinct JVM names, since the default getter names
   * would clash with the explicit get functions of the same signature.
   */
  val defaultCurrencyCode: String
    @JvmName("defaultCurrencyCodeValue") get() = getDefaultCurrencyCode()

  val baseCurrencyCode: String?
    @JvmName("baseCurrencyCodeValue") get() = getBaseCurrencyCode()

  val baseCurrency: CurrencyConfigObject?
    @JvmName("baseCurrencyValue") get() = getBaseCurrency()

  fun getBaseCurrencyCode(): String? {
    // Because of the Elvis fallback, the result is the stored string or the EURO code.
    return findConfigItem(KEY_BASE_CURRENCY_CODE)?.value as String? ?: Const.Currencies.EURO.code
  }

  fun getDefaultCurrency(): CurrencyConfigObject? {
    return getCurrencyConfigObject(getDefaultCurrencyCode())
  }

  /**
   * A new object is built on each call, so it is always active with rate ONE regardless of stored
   * values.
   */
  fun getBaseCurrency(): CurrencyConfigObject? {
    val baseCurrencyCode = getBaseCurrencyCode()
    if (baseCurrencyCode == null) {
      Log.e(TAG, "Couldn't get base currency code")
      return null
    }
    return CurrencyConfigObject(baseCurrencyCode, true, BigDecimal.ONE)
  }

  /**
   * Only the keys of the registered map are used, and codes with no config object are dropped. The
   * base code, if registered, always resolves through the built base object. The order follows the
   * map's iteration order.
   */
  fun getAllRegisteredCurrencies(): List<CurrencyConfigObject> {
    val currencyList = configService.model.currenciesManager.registeredCurrencies

    val listAllCurrencyConfigObjects: MutableList<CurrencyConfigObject> = mutableListOf()

    for ((key, _) in currencyList) {
      val currencyConfigObject = getCurrencyConfigObject(key)
      if (currencyConfigObject != null) {
        listAllCurrencyConfigObjects.add(currencyConfigObject)
      }
    }

    return listAllCurrencyConfigObjects
  }

  // a list of PLN, EUR, USD etc. with the active property
  fun getAllActiveCurrencies(): List<CurrencyConfigObject> {
    // first get the base currency config object
    val baseCurrencyObject = getBaseCurrency()
    if (baseCurrencyObject == null) {
      Log.e(TAG, "Couldn't get base currency")
      return listOf()
    }

    // next get the list of all registered currency config objects
    val allRegisteredCurrencies = getAllRegisteredCurrencies()

    val activeCurrencyList: MutableList<CurrencyConfigObject> = mutableListOf()
    for (currency in allRegisteredCurrencies) {
      if (currency.active == true) {
        activeCurrencyList.add(currency)
      }
    }
    // add all the currencies plus the base currency for the final list
    if (!activeCurrencyList.contains(baseCurrencyObject)) {
      activeCurrencyList.add(baseCurrencyObject)
    }
    // result: final list of all active currencies plus the base currency
    return activeCurrencyList
  }

  /**
   * Keys are compared with the base code, but the added value is currency.code from the map entry.
   * Codes with no config object are still included. Null is returned only when the base code is
   * null.
   */
  fun getAllForeignCurrencyCodes(): List<String>? {
    val currencyList = configService.model.currenciesManager.registeredCurrencies
    val allForeignCurrencies = mutableListOf<String>()
    val baseCurrency = getBaseCurrencyCode()
    if (baseCurrency == null) {
      Log.e(TAG, "Base currency is null")
      return null
    }

    for ((key, currency) in currencyList) {
      if (key != baseCurrency) {
        allForeignCurrencies.add(currency.code)
      }
    }
    return allForeignCurrencies
  }

  fun getInactiveForeignCurrencyCodes(): List<String>? {
    val allForeignCurrencies = getAllForeignCurrencyCodes()
    // An empty list also yields null. For example, when only the base currency is registered the
    // result is null, not an empty list.
    if (allForeignCurrencies.isNullOrEmpty()) {
      Log.e(TAG, "List of allForeignCurrencies was empty")
      return null
    }
    val inactiveForeignCurrencies = mutableListOf<String>()
    for (currencyCode in allForeignCurrencies) {
      // Each code is resolved again; a missing object, or an active flag that is false or null,
      // counts as inactive.
      val currencyObject = getCurrencyConfigObject(currencyCode)
      // If we don't have a config object for the currency, indicate it as inactive
      if (currencyObject == null) {
        inactiveForeignCurrencies.add(currencyCode)
      } else if (currencyObject.active != true) {
        inactiveForeignCurrencies.add(currencyCode)
      }
    }
    return inactiveForeignCurrencies
  }

  /**
   * Null means there is no base code or no foreign currency at all. An empty list means foreign
   * currencies exist but none are active. For example, with EUR as base, a registered USD that is
   * inactive gives an empty list, while EUR alone gives null.
   */
  fun getActiveForeignCurrencies(): List<CurrencyConfigObject>? {
    val currencyList = getAllRegisteredCurrencies()
    val allForeignCurrencies = mutableListOf<CurrencyConfigObject>()
    val baseCurrency = getBaseCurrencyCode()

    if (baseCurrency == null) {
      Log.e(TAG, "Can't update currency. Base currency is null")
      return null
    }

    for (currencyConfigObject in currencyList) {
      if (currencyConfigObject.code != baseCurrency) {
        allForeignCurrencies.add(currencyConfigObject)
      }
    }
    if (allForeignCurrencies.isEmpty()) {
      Log.e(TAG, "List of allForeignCurrencies was empty")
      return null
    }
    val activeForeignCurrencies = mutableListOf<CurrencyConfigObject>()
    for (currencyConfigObject in allForeignCurrencies) {
      if (currencyConfigObject.active == true) {
        activeForeignCurrencies.add(currencyConfigObject)
      }
    }
    return activeForeignCurrencies
  }

  // a list of parsed PLN, EUR, USD currency config objects with the active property
  fun getAllForeignCurrencies(): List<CurrencyConfigObject>? {
    // This uses the same base-code filter as getActiveForeignCurrencies, without the active
    // filter.
    val currencyList = getAllRegisteredCurrencies()
    val allForeignCurrencies: MutableList<CurrencyConfigObject> = mutableListOf()
    val baseCurrency = getBaseCurrencyCode()

    if (baseCurrency == null) {
      Log.e(TAG, "Can't update currency. Base currency is null")
      return null
    }

    for (currencyConfigObject in currencyList) {
      if (currencyConfigObject.code != baseCurrency) {
        allForeignCurrencies.add(currencyConfigObject)
      }
    }
    if (allForeignCurrencies.isEmpty()) {
      Log.e(TAG, "List of allForeignCurrencies was empty")
      return null
    }
    return allForeignCurrencies
  }

  // Modifies an existing currency.
  // The completion handler has the new code, exchange rate and active as input
  // parameters when the modification was successful. In case of error, the corresponding
  // error value is passed as a parameter to the completion handler and null for every other parameter.
  fun updateCurrency(
    code: String,
    exchangeRate: BigDecimal,
    active: Boolean,
    completion: (String?, BigDecimal?, Boolean?, ECRError?) -> Unit = { _,_,_,_ -> }
  ) {
    // The guards run in order: permission, base code, base modification, zero rate. Each failure
    // calls completion synchronously on the calling thread; only the submitValues result arrives
    // through the posted handler.
    val userHasPermission = configService.model.userService.currentUserHasPermission("WRITE_CURRENCIES")
    if (!userHasPermission) {
      return completion(null, null, null, CurrencyConfigSectionError(configService.model.resources.getString(R.string.error_user_doesnt_have_permission)))
    }

    val baseCurrency = getBaseCurrencyCode()
    if (baseCurrency == null) {
      Log.e(TAG, "Can't update currency. Base currency is null")
      return completion(null, null, null, BaseCurrencyNotAvailableError(configService.model.resources.getString(R.string.error_cant_update_currency_base_currency_null)))
    }

    if (code == baseCurrency) {
      Log.e(TAG, "Attempted modification of the base currency")
      return completion(null, null, null, ModifyBaseCurrencyError(configService.model.resources.getString(R.string.error_attempt_to_update_base_currency)))
    }

    // compareTo ignores scale, so 0.00 is rejected as well; equals would let it pass. Negative
    // rates are not rejected.
    if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
      return completion(null, null, null, CurrencyConfigSectionError(configService.model.resources.getString(R.string.error_exchange_rate_set_to_zero)))
    }

    // This is captured before submitting so the callback posts its result back to the calling
    // thread's looper; a thread without a looper gets the main looper.
    val responseLooper = Looper.myLooper() ?: Looper.getMainLooper()

    val pairs = mutableMapOf<String, Any>()
    pairs["$code:code"] = code
    pairs["$code:active"] = active
    pairs["$code:exchangeRate"] = exchangeRate
    // The modification time is stored as epoch milliseconds.
    pairs["$code:exchangeRateModTime"] = Date().time

    configService.submitValues(configService.config.currency.sectionId, pairs, "menuCurrency") { err ->
      Handler(responseLooper).post {

        if(err != null) {
          completion(null, null, null, err)
        } else {
          completion(code, exchangeRate, active, null)
        }
      }
    }
  }

  fun deactivateCurrency(code: String, completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
    val constPermissions = "WRITE_CURRENCIES"
    // Without the permission the completion is called with a permission error.
    if(configService.model.userService.currentUserHasPermission(constPermissions)) {
      // Only the active key is written; the rate and modification time stay as they were. For the
      // base code, reads still return the built active object.
      val responseLooper = Looper.myLooper() ?: Looper.getMainLooper()

      val pairs = mutableMapOf<String, Any>()
      pairs["$code:active"] = false

      configService.submitValues(configService.config.currency.sectionId, pairs) { err ->
        Handler(responseLooper).post {
          if (err != null) {
            completion(null, err)
            // This is logged after completion has already run.
            Log.e(TAG, "error is: $err")
          } else {
            completion(code, null)
          }
        }
      }
    } else {
      completion(null, CurrencyConfigSectionError(configService.model.resources.getString(R.string.error_user_doesnt_have_permission)))
    }
  }
}
