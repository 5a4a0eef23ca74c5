/*
 * Gives read-only access to the establishment section. Each getter goes through value, which uses
 * the establishment level lookup, then casts to String or Boolean, with null for a missing or
 * mismatched value. Values that may be stored as numbers, the zip and the two marks, are turned
 * into text with toString instead.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.Configurable

/**
 * The establishment (business premises) the device sells from: its name, address, marks used in
 * receipt numbers and the responsible person. Values are read with the establishment level lookup
 * (findEstablishmentConfigItem).
 */
class EstablishmentConfigSection(configService: ConfigService) : ConfigSection<Configurable>(configService) {

    companion object {
        const val TAG = "EstablishmentConfigSection"
        const val SECTION_ID = "establishment"

        const val KEY_NAME = "name"
        const val KEY_ADDRESS_LINE_1 = "address_line_1"
        const val KEY_ADDRESS_LINE_2 = "address_line_2"
        const val KEY_CITY = "city"
        const val KEY_ZIP = "zip"
        const val KEY_POS_MARK = "pos_mark"
        const val KEY_ESTABLISHMENT_MARK = "establishment_mark"
        const val KEY_RESPONSIBLE_PERSON = "responsible_person"
        const val KEY_NOT_FIXED_LOCATION = "not_fixed_location"
    }

    override val sectionId = SECTION_ID

    /**
     * The nine keys of this section; validEstablishmentKeys returns this same list.
     */
    override val validKeys = listOf(
        KEY_NAME,
        KEY_ADDRESS_LINE_1,
        KEY_ADDRESS_LINE_2,
        KEY_CITY,
        KEY_ZIP,
        KEY_POS_MARK,
        KEY_ESTABLISHMENT_MARK,
        KEY_RESPONSIBLE_PERSON,
        KEY_NOT_FIXED_LOCATION
    )

    /**
     * The keys whose establishment level items are checked and re-written for this identity.
     */
    val validEstablishmentKeys: List<String>
        get() = validKeys

    /**
     * No Configurable type belongs to this section, so none is created.
     */
    override fun createConfigurable(): Configurable? = null

    private fun value(key: String): Any? = findEstablishmentConfigItem(key)?.value

    val name: String?
        get() = value(KEY_NAME) as? String

    val addressLine1: String?
        get() = value(KEY_ADDRESS_LINE_1) as? String

    val addressLine2: String?
        get() = value(KEY_ADDRESS_LINE_2) as? String

    val city: String?
        get() = value(KEY_CITY) as? String

    val zip: String?
        get() = value(KEY_ZIP)?.toString()

    /**
     * toString means a mark stored as a number still reads, where a String cast would give null.
     */
    val posMark: String?
        get() = value(KEY_POS_MARK)?.toString()

    val establishmentMark: String?
        get() = value(KEY_ESTABLISHMENT_MARK)?.toString()

    val responsiblePerson: String?
        get() = value(KEY_RESPONSIBLE_PERSON) as? String

    /**
     * Null, not false, when nothing is stored.
     */
    fun isNotFixedLocation(): Boolean? = value(KEY_NOT_FIXED_LOCATION) as? Boolean
}
