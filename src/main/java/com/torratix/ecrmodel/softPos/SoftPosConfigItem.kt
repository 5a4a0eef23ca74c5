/*
 * Holds an optional terminal id that setAttrByKey fills by key.
 */
package com.torratix.ecrmodel.softPos

import com.torratix.ecrmodel.config.Configurable
import java.io.Serializable

class SoftPosConfigItem
constructor(var terminalId: String? = null) : Configurable(), Serializable {

    override fun setAttrByKey(key: String, value: Any) {
        when (key) {
            // Only the exact string "termminalId" matches, other keys are ignored, and a
            // non-String value sets terminalId to null.
            KEY_TERMINAL_ID -> terminalId = value as? String
        }
    }

    companion object {

        const val TAG = "SoftPosConfigItem"

        const val KEY_TERMINAL_ID = "termminalId"
    }
}
