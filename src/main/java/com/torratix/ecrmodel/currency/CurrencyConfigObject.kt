/*
 * Holds one currency's configuration entry, made of its code, active flag, exchange rate and rate
 * modification time. The fields are filled key by key through setAttrByKey from loosely typed
 * values, including BSON Decimal128, and unknown keys are ignored.
 */
package com.torratix.ecrmodel.currency

import com.torratix.ecrmodel.config.Configurable

import java.io.Serializable
import java.math.BigDecimal

import org.bson.types.Decimal128

data class CurrencyConfigObject(
        var code: String? = null,
        var active: Boolean? = null,
        var exchangeRate: BigDecimal? = null,
        var exchangeRateModTime: Long? = null
) : Configurable(), Serializable {

    companion object {
        const val TAG = "CurrencyConfigObject"

        const val KEY_CODE = "code"
        const val KEY_ACTIVE = "active"
        const val KEY_EXCHANGE_RATE = "exchangeRate"
        const val KEY_EXCHANGE_RATE_MOD_TIME = "exchangeRateModTime"
    }

    /**
     * A value of an unexpected type sets the field to null instead of keeping its previous value.
     */
    override fun setAttrByKey(key: String, value: Any) {
        when (key) {
            KEY_CODE -> code = (value as? String?)
            KEY_ACTIVE -> active = (value as? Boolean?)
            // The rate accepts a String, Long, Int or Decimal128, and any other type, such as
            // Double, gives null. A malformed string makes the BigDecimal constructor throw
            // NumberFormatException.
            KEY_EXCHANGE_RATE -> exchangeRate = (
                        if (value is String) BigDecimal(value)
                        else if (value is Long) BigDecimal(value)
                        else if (value is Int) BigDecimal(value)
                        else if (value is Decimal128) value.bigDecimalValue()
                        else null
                    )
            KEY_EXCHANGE_RATE_MOD_TIME -> exchangeRateModTime = (
                        if (value is Int) value.toLong()
                        else if (value is Long) value
                        else null
                    )
            else -> {
            }
        }
    }

    override fun toString(): String {
        // A dash stands in for a missing code.
        return this.code ?: "—"
    }
}
