/*
 * Reads and writes device settings as single key/value items found with findConfigItem. Getters
 * cast the stored value and give null when it is missing or of another type. Writers hand one
 * entry to setValues: the property setters without a completion, the set functions with the
 * caller's. The printer model list is the one structured value: it is kept as JSON array text and
 * rebuilt into a new list on every read, so changes to a returned list are stored only when it is
 * assigned back, as addNewPrinterModel does.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.Configurable

import org.json.JSONArray

/**
 * Settings of this device: its name, hardware and app version data, the sync connection type,
 * revocation status and the printer models used with it. Writes go through setValues and are
 * stored once the config submission is done.
 */
class DeviceConfigSection(configService: ConfigService) : ConfigSection<Configurable>(configService) {

    companion object {
        const val TAG = "DeviceConfigSection"
        const val SECTION_ID = "device"

        const val KEY_DEVICE_NAME = "device_name"
        const val KEY_SERIAL_NUMBER = "serialNumber"
        const val KEY_DEVICE_MODEL = "deviceModel"
        const val KEY_VERSION_CODE = "versionCode"
        const val KEY_APP_VERSION = "appVersion"
        const val KEY_VARIANT = "variant"
        const val KEY_REVOKED = "revoked"
        const val KEY_EXEMPT_TAX_KEY_UPDATED = "exemptTaxKeyUpdated"
        const val KEY_FORCE_HTTPS = "forceHttps"
        const val KEY_CONNECTION_TYPE = "connectionType"
        const val KEY_FIREBASE_PERFORMANCE = "firebasePerformanceEnabled"
        const val KEY_PRINTER_MODELS = "printerModels"
    }

    override val sectionId = SECTION_ID

    override val validKeys = listOf(
        KEY_DEVICE_NAME,
        KEY_SERIAL_NUMBER,
        KEY_DEVICE_MODEL,
        KEY_VERSION_CODE,
        KEY_APP_VERSION,
        KEY_VARIANT,
        KEY_REVOKED,
        KEY_EXEMPT_TAX_KEY_UPDATED,
        KEY_FORCE_HTTPS,
        KEY_CONNECTION_TYPE,
        KEY_FIREBASE_PERFORMANCE,
        KEY_PRINTER_MODELS
    )

    override fun createConfigurable(): Configurable? = null

    private fun value(key: String): Any? = findConfigItem(key)?.value

    val deviceName: String?
        get() = value(KEY_DEVICE_NAME) as? String

    val serialNumber: String?
        get() = value(KEY_SERIAL_NUMBER) as? String

    val deviceModel: String?
        get() = value(KEY_DEVICE_MODEL) as? String

    /**
     * Any Number type is accepted, so a code stored as a Long or a Double still reads, e.g. 42.0
     * gives 42.
     */
    val versionCode: Int?
        get() = (value(KEY_VERSION_CODE) as? Number)?.toInt()

    val appVersion: String?
        get() = value(KEY_APP_VERSION) as? String

    val variant: String?
        get() = value(KEY_VARIANT) as? String

    val revokedStatus: Boolean?
        get() = value(KEY_REVOKED) as? Boolean

    val isExemptTaxKeyUpdated: Boolean?
        get() = value(KEY_EXEMPT_TAX_KEY_UPDATED) as? Boolean

    /**
     * "WS" or "HTTPS", the transport the sync services currently use.
     */
    var connectionType: String?
        get() = value(KEY_CONNECTION_TYPE) as? String
        set(type) {
            setValues(mapOf(KEY_CONNECTION_TYPE to type))
        }

    /**
     * Names of the printer models in use, kept as one JSON array text; null when none is stored.
     */
    var printerModels: MutableList<String>?
        get() {
            // A missing or non-String value returns null before any parsing.
            val stored = value(KEY_PRINTER_MODELS) as? String ?: return null
            // Stored text that is not a JSON array makes JSONArray throw a JSONException.
            val array = JSONArray(stored)
            // Copies each element in order, e.g. ["A","B"] becomes a list holding A and B.
            return MutableList(array.length()) { i -> array.getString(i) }
        }
        set(models) {
            // A list is written back as one JSON array text; assigning null passes null on as the
            // value.
            setValues(mapOf(KEY_PRINTER_MODELS to models?.let { JSONArray(it).toString() }))
        }

    /**
     * Adds the model name to the stored printer models unless it is already there.
     */
    fun addNewPrinterModel(name: String) {
        // Reads the whole list, adds one name and writes the whole list back; e.g. stored ["X"]
        // plus "Y" is written as ["X","Y"], while adding "X" again writes nothing.
        val models = printerModels ?: mutableListOf()
        if (!models.contains(name)) {
            models.add(name)
            printerModels = models
        }
    }

    fun forceHttps(): Boolean? = value(KEY_FORCE_HTTPS) as? Boolean

    fun setForceHttps(force: Boolean, completion: (ECRError?) -> Unit = {}) {
        setValues(mapOf(KEY_FORCE_HTTPS to force), completion)
    }

    fun firebasePerformanceEnabled(): Boolean? = value(KEY_FIREBASE_PERFORMANCE) as? Boolean

    fun setFirebasePerformanceEnabled(enabled: Boolean, completion: (ECRError?) -> Unit = {}) {
        setValues(mapOf(KEY_FIREBASE_PERFORMANCE to enabled), completion)
    }
}
