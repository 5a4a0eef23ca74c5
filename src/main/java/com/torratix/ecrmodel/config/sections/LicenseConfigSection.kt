/*
 * Reads the three licence flags, each as one Boolean item found by findConfigItem; nothing is
 * written here. A missing or non-Boolean value reads as null, which is not the same as false.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.Configurable

/**
 * The licence status of this device as delivered by config synchronisation. Every value reads as
 * stored; a missing value reads as null.
 */
class LicenseConfigSection(configService: ConfigService) : ConfigSection<Configurable>(configService) {

    companion object {
        const val TAG = "LicenseConfigSection"
        const val SECTION_ID = "license"

        const val KEY_ACTIVE = "active"
        const val KEY_SUSPENDED = "suspended"
        const val KEY_POCKET_POS_CARD_PAYMENT = "pocketPosCardPayment"
    }

    override val sectionId = SECTION_ID

    /**
     * Only these three keys belong to this section.
     */
    override val validKeys = listOf(KEY_ACTIVE, KEY_SUSPENDED, KEY_POCKET_POS_CARD_PAYMENT)

    override fun createConfigurable(): Configurable? = null

    val activeStatus: Boolean?
        get() = findConfigItem(KEY_ACTIVE)?.value as? Boolean

    val suspendedStatus: Boolean?
        get() = findConfigItem(KEY_SUSPENDED)?.value as? Boolean

    /**
     * Null, not false, when the flag was never delivered.
     */
    fun pocketPosCardPaymentUnlocked(): Boolean? = findConfigItem(KEY_POCKET_POS_CARD_PAYMENT)?.value as? Boolean
}
