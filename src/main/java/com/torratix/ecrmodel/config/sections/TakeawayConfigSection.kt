/*
 * Reads and writes the one takeaway flag through findConfigItem and setValues.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.Configurable

/**
 * Whether receipts can be marked as takeaway on this cash register.
 */
class TakeawayConfigSection(configService: ConfigService) : ConfigSection<Configurable>(configService) {

    companion object {
        const val TAG = "TakeawayConfigSection"
        const val SECTION_ID = "takeaway"

        const val KEY_TAKEAWAY_AVAILABLE = "takeawayAvailable"
    }

    override val sectionId = SECTION_ID

    override val validKeys = listOf(KEY_TAKEAWAY_AVAILABLE)

    override fun createConfigurable(): Configurable? = null

    /**
     * A missing or non-Boolean value reads as null.
     */
    var takeawayAvailable: Boolean?
        get() = findConfigItem(KEY_TAKEAWAY_AVAILABLE)?.value as? Boolean
        set(available) {
            // This setter writes with no completion; use setTakeawayAvailable to learn how the
            // write ended.
            setValues(mapOf(KEY_TAKEAWAY_AVAILABLE to available))
        }

    /**
     * Same write as the property setter, but passes the caller's completion to setValues.
     */
    fun setTakeawayAvailable(takeaway: Boolean, completion: (ECRError?) -> Unit = {}) {
        setValues(mapOf(KEY_TAKEAWAY_AVAILABLE to takeaway), completion)
    }
}
