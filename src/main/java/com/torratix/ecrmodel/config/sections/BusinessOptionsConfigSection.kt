/*
 * Reads and writes the business options section as plain key/value items. Each getter asks
 * findConfigItem for one key and casts the value to the type it expects. Each setter hands a
 * one-entry map to setValues without a completion, so a caller cannot learn through these setters
 * whether the write succeeded. A value of another type reads as null, or as the property's default
 * where one is given. None of these properties depend on each other or need a call order.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.Configurable

/**
 * Options chosen for the kind of business the cash register serves: the business type, login
 * before printing, the cash payment popup, the product code search list and the guest message and
 * pin.
 */
class BusinessOptionsConfigSection(configService: ConfigService) : ConfigSection<Configurable>(configService) {

    companion object {
        const val TAG = "BusinessOptionsConfigSection"
        const val SECTION_ID = "businessOptions"

        const val KEY_BUSINESS_TYPE = "businessType"
        const val KEY_LOGIN_BEFORE_PRINTING = "loginBeforePrinting"
        const val KEY_CASH_POPUP = "cashPopup"
        const val KEY_SEARCH_PRODUCT_CODE_LIST_VIEW = "searchProductCodeListView"
        const val KEY_MESSAGE_AND_PIN_ENABLED = "messageAndPinEnabled"
        const val KEY_PIN_MESSAGE = "pinMessage"
        const val KEY_PIN_FOR_GUESTS = "pinForGuests"
        const val KEY_CURRENT_PIN_FOR_GUESTS = "currentPinForGuests"
    }

    override val sectionId = SECTION_ID

    /**
     * Holds each of the eight keys the accessors below read or write.
     */
    override val validKeys = listOf(
        KEY_BUSINESS_TYPE,
        KEY_LOGIN_BEFORE_PRINTING,
        KEY_CASH_POPUP,
        KEY_SEARCH_PRODUCT_CODE_LIST_VIEW,
        KEY_MESSAGE_AND_PIN_ENABLED,
        KEY_PIN_MESSAGE,
        KEY_PIN_FOR_GUESTS,
        KEY_CURRENT_PIN_FOR_GUESTS
    )

    /**
     * No Configurable type belongs to this section, so none is created.
     */
    override fun createConfigurable(): Configurable? = null

    /**
     * Shared lookup for the getters; null when the section has no item for the key.
     */
    private fun value(key: String): Any? = findConfigItem(key)?.value

    /**
     * Name of the chosen business type, e.g. "HORECA".
     */
    val businessOption: String?
        get() = value(KEY_BUSINESS_TYPE) as? String

    var loginBeforePrintingEnable: Boolean?
        get() = value(KEY_LOGIN_BEFORE_PRINTING) as? Boolean
        set(enabled) {
            setValues(mapOf(KEY_LOGIN_BEFORE_PRINTING to enabled))
        }

    /**
     * Whether a cash payment opens the cash popup; on unless switched off.
     */
    var cashPopupEnable: Boolean
        get() = value(KEY_CASH_POPUP) as? Boolean ?: true
        set(enabled) {
            setValues(mapOf(KEY_CASH_POPUP to enabled))
        }

    var searchProductCodeListView: Boolean?
        get() = value(KEY_SEARCH_PRODUCT_CODE_LIST_VIEW) as? Boolean
        set(enabled) {
            setValues(mapOf(KEY_SEARCH_PRODUCT_CODE_LIST_VIEW to enabled))
        }

    /**
     * Off unless a Boolean true is stored; a missing or non-Boolean value reads as false.
     */
    var isMessageAndPinEnabled: Boolean
        get() = value(KEY_MESSAGE_AND_PIN_ENABLED) as? Boolean ?: false
        set(enabled) {
            setValues(mapOf(KEY_MESSAGE_AND_PIN_ENABLED to enabled))
        }

    /**
     * A missing or non-String value reads as an empty string, so callers never see null here;
     * pinForGuests below does the same.
     */
    var pinMessage: String
        get() = value(KEY_PIN_MESSAGE) as? String ?: ""
        set(message) {
            setValues(mapOf(KEY_PIN_MESSAGE to message))
        }

    var pinForGuests: String
        get() = value(KEY_PIN_FOR_GUESTS) as? String ?: ""
        set(pin) {
            setValues(mapOf(KEY_PIN_FOR_GUESTS to pin))
        }

    /**
     * The guest pin last saved together with the message, kept as a backup of pinForGuests.
     */
    var currentPingForGuests: String
        get() = value(KEY_CURRENT_PIN_FOR_GUESTS) as? String ?: ""
        set(pin) {
            setValues(mapOf(KEY_CURRENT_PIN_FOR_GUESTS to pin))
        }
}
