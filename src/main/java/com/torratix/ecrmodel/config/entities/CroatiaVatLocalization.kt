/*
 * Serializable holder for one nullable tax type string, plus a key name constant.
 */
package com.torratix.ecrmodel.config.entities

import java.io.Serializable

data class CroatiaVatLocalization(
    var taxType: String? = null,
) : Serializable {

    companion object {
        const val KEY_TAX_CATEGORY_TYPE_CRO = "taxCategoryType"
    }

}
