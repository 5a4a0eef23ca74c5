/*
 * Reads the one local setting, the reset period, as an enum value; there is no setter here.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.Configurable
import com.torratix.ecrmodel.entity.receipt.ReceiptNumberBuilder

/**
 * Settings local to this cash register, such as the period after which receipt numbers restart.
 */
class LocalConfigSection(configService: ConfigService) : ConfigSection<Configurable>(configService) {

    companion object {
        const val TAG = "LocalConfigSection"
        const val SECTION_ID = "local"

        const val KEY_RESET_PERIOD = "resetPeriod"
    }

    override val sectionId = SECTION_ID

    /**
     * The period is stored under this key as the enum constant's exact name; any other text,
     * including a different letter case, reads as null.
     */
    override val validKeys = listOf(KEY_RESET_PERIOD)

    /**
     * No Configurable type belongs to this section, so none is created.
     */
    override fun createConfigurable(): Configurable? = null

    /**
     * The reset period stored by its name; null when none is stored or the name is unknown.
     */
    val resetPeriod: ReceiptNumberBuilder.ResetPeriod?
        get() = (findConfigItem(KEY_RESET_PERIOD)?.value as? String)?.let { name ->
            ReceiptNumberBuilder.ResetPeriod.values().find { it.name == name }
        }
}
