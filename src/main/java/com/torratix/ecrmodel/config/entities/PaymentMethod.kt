/*
 * Serializable, mutable payment method record filled key by key through setAttrByKey using the
 * companion's key constants. As a data class, its equality and hashing cover all five properties.
 */
package com.torratix.ecrmodel.config.entities

import com.torratix.ecrmodel.config.Configurable

import java.io.Serializable

data class PaymentMethod(
    var name: String? = null,
    var type: String? = null,
    var active: Boolean? = null,
    var deleted: Boolean? = null,
    var isDefault: Boolean? = null,
) : Configurable(), Serializable {

    companion object {
        const val TAG = "VAT"

        //// Configurable -----------------------------------------------------

        const val KEY_NAME = "name"
        const val KEY_TYPE = "type"
        const val KEY_ACTIVE = "active"
        const val KEY_DELETED = "deleted"
        const val KEY_DEFAULT = "isDefault"

    }

    ///// Configurable -----------------------------------------------------

    override fun setAttrByKey(key: String, value: Any) {
        // Each branch uses a safe cast, so a value of another type stores null and overwrites any
        // earlier value. Keys not listed are ignored.
        when (key) {

            KEY_NAME -> {
                name = value as? String
            }

            KEY_TYPE -> {
                type = value as? String
            }

            KEY_ACTIVE -> {
                active = value as? Boolean
            }

            KEY_DEFAULT -> {
                isDefault = value as? Boolean
            }

            KEY_DELETED -> {
                deleted = value as? Boolean
            }

        }
    }

    /**
     * Falls back to "-" when name is null.
     */
    override fun toString(): String {
        return name ?: "-"
    }
}
