/*
 * Mutable, serializable unit record whose fields are filled one at a time through setAttrByKey,
 * with each companion key constant mapped to one property. Values go through safe casts, so a
 * value of the wrong type sets that property to null instead of throwing.
 */
package com.torratix.ecrmodel.config.entities

import com.torratix.ecrmodel.config.Configurable

import java.io.Serializable
import java.math.BigDecimal

data class MeasuringUnit(
    var name: String? = null,
    var symbol: String? = null,
    var active: Boolean? = null,
    var factor: BigDecimal? = null,
    var basedOn: String? = null,
    var deleted: Boolean? = null

) : Configurable(), Serializable {

    companion object {
        const val TAG = "VAT"

        //// Configurable -----------------------------------------------------

        const val KEY_NAME = "name"
        const val KEY_SYMBOL = "symbol"
        const val KEY_ACTIVE = "active"
        const val KEY_FACTOR = "factor"
        const val KEY_BASED_ON = "basedon"
        const val KEY_DELETED = "deleted"

    }

    ///// Configurable -----------------------------------------------------

    override fun setAttrByKey(key: String, value: Any) {
        // Keys not listed here fall through the when and change nothing.
        when (key) {

            KEY_NAME -> {
                name = value as? String
            }

            KEY_SYMBOL -> {
                symbol = value as? String
            }

            KEY_ACTIVE -> {
                active = value as? Boolean
            }

            // Only a String is parsed: "0.001" becomes BigDecimal 0.001, a malformed string throws
            // NumberFormatException, and any non-String value sets factor to null.
            KEY_FACTOR -> {
                factor = (value as? String)?.let { BigDecimal(it) }
            }

            KEY_BASED_ON -> {
                basedOn = value as? String
            }

            KEY_DELETED -> {
                deleted = value as? Boolean
            }


        }
    }

    override fun toString(): String {
        return name ?: ""
    }
}
