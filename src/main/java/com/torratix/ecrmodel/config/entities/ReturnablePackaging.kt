/*
 * Returnable packaging item with a name and a price, filled key by key through setAttrByKey.
 * Unlike the other entities here it is not a data class, so equality is by identity.
 */
package com.torratix.ecrmodel.config.entities

import com.torratix.ecrmodel.config.Configurable

import java.io.Serializable
import java.math.BigDecimal

import org.bson.types.Decimal128

/**
 *      Return Packaging
 */
class ReturnablePackaging(
    var name: String? = null,
    var price: BigDecimal? = null
) :
    Configurable(),
    Serializable {

    ///// Configurable -------------------------------------------------------------------

    override fun setAttrByKey(key: String, value: Any) {

        when (key) {

            KEY_RP_NAME -> {
                name = value as? String
            }
            KEY_RP_PRICE -> {
                // Price accepts several stored forms: "2.50" gives 2.50, 5 or 5L gives 5, and a
                // BSON Decimal128 is converted to BigDecimal. Any other type, such as Double,
                // yields null.
                val priceBigDecimal =
                    when(value) {
                        is String -> BigDecimal(value)
                        is Long -> BigDecimal(value)
                        is Int -> BigDecimal(value)
                        is Decimal128 -> value.bigDecimalValue()
                        else -> null
                    }
                price = priceBigDecimal
            }
        }
    }

    ///// Statics -------------------------------------------------------------------------

    companion object {

        const val TAG = "ReturnablePackaging"

        const val KEY_RP_NAME = "productName"
        const val KEY_RP_PRICE = "productPrice"
        const val KEY_RP_DEFAULT_VAT = "default_vatid"

    }

}
