/*
 * Holds one VAT rate configuration whose fields are filled one key at a time through setAttrByKey,
 * which converts loosely typed values into typed properties and ignores unknown keys. Missing or
 * wrongly typed validity bounds fall back to -1. The group is resolved on demand against a Model's
 * group manager, and the string form is just the label.
 */
package com.torratix.ecrmodel.config.entities

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.Configurable
import com.torratix.ecrmodel.vats.VATGroup
import java.io.Serializable
import java.math.BigDecimal

data class VAT(
    var label: String? = null,
    var type: VatType? = null,
    var rate: BigDecimal? = null,
    var validFrom: Long? = -1,
    var validTo: Long? = -1,
    var country: String? = null,
    var vatGroup: String? = null,
    var active: Boolean? = null,
    var priority: Int? = null,
    var croatiaVatLocalization: CroatiaVatLocalization? = null

) : Configurable(), Serializable {

    companion object {
        const val TAG = "VAT"

        const val KEY_LABEL = "label"
        const val KEY_TYPE = "type"
        const val KEY_RATE = "rate"
        const val KEY_VALID_FROM = "validFrom"
        const val KEY_VALID_TO = "validTo"
        const val KEY_COUNTRY = "country"
        const val KEY_VAT_GROUP = "vatGroup"
        const val KEY_ACTIVE = "active"
        const val KEY_PRIORITY = "priority"
    }

    enum class VatType {
        NET_BASED_PERCENTAGE,
        NET_BASED_FLAT_AMOUNT,
        GROSS_BASED_PERCENTAGE,
        GROSS_BASED_FLAT_AMOUNT
    }

    override fun setAttrByKey(key: String, value: Any) {
        when (key) {
            KEY_LABEL -> label = value as? String
            // valueOf throws IllegalArgumentException when the string names no VatType constant; a
            // non-string value clears the type.
            KEY_TYPE -> type = if (value is String) VatType.valueOf(value) else null
            // The rate arrives as a decimal string, so "25.00" keeps scale 2; a malformed string
            // makes the BigDecimal constructor throw NumberFormatException.
            KEY_RATE -> rate = if (value is String) BigDecimal(value) else null
            // An Int such as 5 widens to 5L, while any other type resets the bound to -1.
            KEY_VALID_FROM -> validFrom = when (value) {
                is Int -> value.toLong()
                is Long -> value
                else -> -1
            }
            KEY_VALID_TO -> validTo = when (value) {
                is Int -> value.toLong()
                is Long -> value
                else -> -1
            }
            KEY_COUNTRY -> country = value as? String
            KEY_VAT_GROUP -> vatGroup = value as? String
            KEY_ACTIVE -> active = value as? Boolean
            // Only an Int is accepted, so a Long priority becomes null.
            KEY_PRIORITY -> priority = value as? Int
            // Croatian localization: create it lazily when the tax category arrives
            "taxCategoryType" -> {
                if (croatiaVatLocalization == null) {
                    croatiaVatLocalization = CroatiaVatLocalization()
                }
                croatiaVatLocalization?.taxType = value as? String
            }
            else -> {
            }
        }
    }

    override fun toString() = label ?: ""

    fun getVatGroup(model: Model): VATGroup? {
        // A null group id is looked up as an empty string rather than skipped.
        return model.vatGroupManager.getById(vatGroup ?: "")
    }
}
