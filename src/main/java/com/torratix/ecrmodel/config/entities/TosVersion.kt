package com.torratix.ecrmodel.config.entities

import com.torratix.ecrmodel.config.Configurable
import java.io.Serializable

data class TosVersion(
    var tosVersionName: String? = null,
    var accepted: Boolean? = null
): Configurable(), Serializable {

    /**
     * A value of the wrong type sets the field to null instead of failing; keys other than the two
     * below are ignored.
     */
    override fun setAttrByKey(key: String, value: Any) {
        when(key) {
            KEY_VERSION -> tosVersionName = value as? String
            KEY_ACCEPTED -> accepted = value as? Boolean
        }
    }

    /**
     * Falls back to "-" when no version name is set, so display never shows null.
     */
    override fun toString(): String {
        return tosVersionName ?: "-"
    }

    companion object {
        const val TAG = "TOS"

        /**
         * Name of the key holding the TOS version name
         */
        const val KEY_VERSION = "tosVersionName"

        /**
         * Name of the key defining whether the TOS was accepted or not
         */
        const val KEY_ACCEPTED = "accepted"
    }
}
