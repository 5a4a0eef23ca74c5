/*
 * A Serializable holder for a nullable oib value, with its key string in KEY_OIB.
 */
package com.torratix.ecrmodel.user

import java.io.Serializable

class CroatiaUserLocalization(
        var oib: String? = null
): Serializable {
        companion object {
                const val KEY_OIB = "oib"
        }
}
