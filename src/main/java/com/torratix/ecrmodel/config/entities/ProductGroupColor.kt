/*
 * Colour record for a product group with three string fields, each set through setAttrByKey by
 * matching one companion key constant.
 */
package com.torratix.ecrmodel.config.entities

import com.torratix.ecrmodel.config.Configurable

import java.io.Serializable

data class ProductGroupColor(
    var colorName: String? = null,
    var colorString: String? = null,
    var colorHexCode: String? = null
) : Configurable(),
    Serializable {

    companion object {
        const val TAG = "ProductGroupColor"

        //region Configurable keys
        const val KEY_NAME = "colorName"
        const val KEY_STRING = "colorString"
        const val KEY_HEX_CODE = "colorHexCode"
        //endregion
    }

    //region Configurable

    override fun setAttrByKey(key: String, value: Any) {
        // All three branches accept only String values: a non-String stores null, and an unmatched
        // key leaves the object unchanged.
        when (key) {

            KEY_NAME -> {
                colorName = value as? String
            }
            KEY_STRING -> {
                colorString = value as? String
            }
            KEY_HEX_CODE -> {
                colorHexCode = value as? String
            }

        }
    }

}
//endregion
