/*
 * Manages the measuring-unit section of the configuration by reading units from the config service
 * and submitting changes back as flat key/value maps. Each entry key has the form
 * "<unitId>:<field>", so a single submit can set several fields of one unit. The read methods
 * build on one another: getAllMeasuringUnits drops deleted units, getMeasuringUnits moves the
 * configured default to the front, and the active and basic variants filter that ordered list.
 * Writes need the WRITE_WAREHOUSE permission, check their input first, and report back through a
 * completion callback posted to the caller's looper.
 */
package com.torratix.ecrmodel.config.sections

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.user.MeasuringUnitError

import java.math.BigDecimal

/**
 * The config service passed in supplies the stored configurables, the general settings holding the
 * default unit id, the user permission check and the Android context used for error strings.
 */
class MeasuringUnitConfigSection(configService: ConfigService) : ConfigSection<MeasuringUnit>(configService) {

    override val sectionId: String get() = SECTION_ID

    override val validKeys: List<String> get() = TODO("not implemented")
    override fun createConfigurable() = MeasuringUnit()

    /**
     * Returns null when no configurable matches the id.
     */
    fun getMeasuringUnit(id: String) = findConfigurables(id).firstOrNull()

    /**
     * sortedBy puts units with a null basedOn ahead of the others, and an empty basedOn sorts
     * before any non-empty one, so basic units come first. Units whose deleted flag is null or
     * false are kept.
     */
    fun getAllMeasuringUnits() =
            findConfigurables()
                    .filterNot { it.deleted == true }
                    .sortedBy(MeasuringUnit::basedOn)

    /**
     * Example: if the sorted units are [a, b, c] and c is the default, the result is [c, a, b]. If
     * no unit matches the default id, the sorted order is left unchanged.
     */
    fun getMeasuringUnits(): MutableList<MeasuringUnit> {
        val measuringUnits = mutableListOf<MeasuringUnit>()

        val allMeasUnits = getAllMeasuringUnits()
        val defaultMeasuringUnit = getDefaultMeasuringUnit(allMeasUnits)

        measuringUnits.addAll(allMeasUnits)

        // re-order the list; the first entry is the default measuring unit
        if (defaultMeasuringUnit != null) {
            // remove takes out the first element equal to the default, so it is not listed twice
            // once it is reinserted at index 0.
            measuringUnits.remove(defaultMeasuringUnit)
            measuringUnits.add(0, defaultMeasuringUnit)
        }

        return measuringUnits
    }

    fun getActiveMeasuringUnits() =
            getMeasuringUnits()
                    .filterNot { it.active == false }

    /**
     * A unit counts as basic when it has no basedOn value, whether that value is null or empty.
     */
    fun getBasicMeasuringUnits() =
            getMeasuringUnits()
                    .filter { it.basedOn.isNullOrEmpty() }
                    .filterNot { it.deleted == true }

    fun getActiveBasicMeasuringUnits() =
            getBasicMeasuringUnits()
                    .filterNot { it.active == false }


    /**
     * Looks only inside the list it is given, so a unit filtered out earlier, such as a deleted
     * one, can never be returned as the default.
     */
    fun getDefaultMeasuringUnit(allMeasuringUnits: List<MeasuringUnit>): MeasuringUnit? {
        val defaultMeasuringUnitId = configService.config.general.defaultMeasuringUnitId
        var defaultMeasuringUnit: MeasuringUnit? = null

        // The loop runs through the whole list, so if ids repeat, the last match is returned.
        allMeasuringUnits.forEach {
            if (it.id == defaultMeasuringUnitId) {
                defaultMeasuringUnit = it
            }
        }
        return defaultMeasuringUnit
    }

    /*****************************************************************************************************************
     * Measuring Unit CRUD
     *****************************************************************************************************************/

    fun addMeasuringUnit(name: String, symbol: String, factor: String, basicUnitId: String, completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }) {
        // Without the permission the method returns without submitting anything or invoking
        // completion.
        if (configService.model.userService.currentUserHasPermission("WRITE_WAREHOUSE")) {
            // The checks run in the order name, symbol, factor, and only the first failure is
            // reported.
            validateMeasuringUnitName(name)?.let {
                completion(null, it)
                return
            }

            validateMeasuringUnitSymbol(symbol)?.let {
                completion(null, it)
                return
            }

            validateMeasuringUnitFactor(factor)?.let {
                completion(null, it)
                return
            }

            // The unit's id is created on the client, and its hex form is used as the prefix for
            // every key of the new unit.
            val measuringUnitId = EntityId()
            // Captures the calling thread's looper now, falling back to the main looper, so the
            // completion later runs on that thread and not on whichever thread submitValues calls
            // back on.
            val looper = Looper.myLooper() ?: Looper.getMainLooper()

            val jsonObject = mutableMapOf<String, Any>()
            jsonObject[measuringUnitId.toHexString() + ":" + KEY_NAME] = name
            jsonObject[measuringUnitId.toHexString() + ":" + KEY_SYMBOL] = symbol
            // A new unit always starts active, and its factor is stored as the string that was
            // validated.
            jsonObject[measuringUnitId.toHexString() + ":" + KEY_ACTIVE] = true
            jsonObject[measuringUnitId.toHexString() + ":" + KEY_FACTOR] = factor
            jsonObject[measuringUnitId.toHexString() + ":" + KEY_BASED_ON] = basicUnitId

            configService.submitValues(configService.config.measuringUnit.sectionId, jsonObject) { error ->
                Handler(looper).post {
                    error?.let {
                        completion(null, it)
                    } ?: run {
                        // On success the caller receives the generated EntityId rather than a
                        // string.
                        completion(measuringUnitId, null)
                    }
                }
            }
        }
    }

    /**
     * Rewrites name, symbol and factor for an existing id. The active and deleted flags are left
     * unchanged.
     */
    fun updateMeasuringUnit(id: String, name: String, symbol: String, factor: String, basicUnitId: String?, completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        if (configService.model.userService.currentUserHasPermission("WRITE_WAREHOUSE")) {
            validateMeasuringUnitName(name)?.let {
                completion(null, it)
                return
            }

            validateMeasuringUnitSymbol(symbol)?.let {
                completion(null, it)
                return
            }

            validateMeasuringUnitFactor(factor)?.let {
                completion(null, it)
                return
            }

            val looper = Looper.myLooper() ?: Looper.getMainLooper()
            val jsonObject = mutableMapOf<String, Any>()

            jsonObject[id + ":" + KEY_NAME] = name
            jsonObject[id + ":" + KEY_SYMBOL] = symbol
            jsonObject[id + ":" + KEY_FACTOR] = factor

            // A null basicUnitId leaves the stored basedOn as it is, while a non-null value,
            // including an empty one, replaces it.
            basicUnitId?.let {
                jsonObject[id + ":" + KEY_BASED_ON] = it
            }

            configService.submitValues(configService.config.measuringUnit.sectionId, jsonObject) { error ->
                Handler(looper).post {
                    error?.let {
                        completion(null, it)
                        Log.e(TAG, "error is: $error")
                    } ?: run {
                        completion(id, null)
                    }
                }
            }
        }
    }

    /**
     * Writes only the active flag. Inactive units are still returned by getMeasuringUnits but are
     * removed by the active variants.
     */
    fun changeMeasuringUnitActiveState(id: String, active: Boolean, completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        if (configService.model.userService.currentUserHasPermission("WRITE_WAREHOUSE")) {
            val looper = Looper.myLooper() ?: Looper.getMainLooper()

            val jsonObject = mutableMapOf<String, Any>()

            jsonObject[id + ":" + KEY_ACTIVE] = active

            configService.submitValues(configService.config.measuringUnit.sectionId, jsonObject) { error ->
                Handler(looper).post {
                    error?.let {
                        completion(null, it)
                        Log.e(TAG, "error is: $error")
                    } ?: run {
                        completion(id, null)
                    }
                }
            }
        }
    }

    fun deleteMeasuringUnit(id: String, completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        if (configService.model.userService.currentUserHasPermission("WRITE_WAREHOUSE")) {
            val looper = Looper.myLooper() ?: Looper.getMainLooper()

            val jsonObject = mutableMapOf<String, Any>()

            // Sets the deleted flag instead of removing the entry, and getAllMeasuringUnits then
            // hides the unit from all reads except getMeasuringUnit.
            jsonObject[id + ":" + KEY_DELETED] = true

            configService.submitValues(configService.config.measuringUnit.sectionId, jsonObject) { error ->
                Handler(looper).post {
                    error?.let {
                        completion(null, it)
                        Log.e(TAG, "error is: $error")
                    } ?: run {
                        completion(id, null)
                    }
                }
            }
        }
    }

    /*****************************************************************************************************************
     * Measuring Unit validators
     *****************************************************************************************************************/

    private fun validateMeasuringUnitName(measuringUnitName: String): ECRError? {
        // Only the upper length bound is checked, so an empty name passes.
        if (measuringUnitName.length > MEASURING_UNIT_NAME_MAX_LENGTH) {
            return MeasuringUnitError(configService.model.baseContext.applicationContext.getString(R.string.error_invalid_measuring_unit_name))
        }

        return null
    }

    private fun validateMeasuringUnitSymbol(symbol: String): ECRError? {
        if (symbol.length > MEASURING_UNIT_SYMBOL_MAX_LENGTH) {
            return MeasuringUnitError(configService.model.baseContext.applicationContext.getString(R.string.error_invalid_measuring_unit_symbol))
        }

        return null
    }

    /**
     * Example: "1.5" passes; "0" and "-2" fail the positive check; "123456789" has 9 characters
     * and fails the 8-character limit; "abc" throws and returns the separate not-a-number error.
     */
    private fun validateMeasuringUnitFactor(factor: String): ECRError? {
        try {
            // The parse runs before the length check, so input that cannot be parsed always gets
            // the not-a-number error even when it is too long. The length limit counts characters,
            // including any sign and decimal point.
            if ((factor.toBigDecimal() <= BigDecimal.ZERO) || (factor.length > MEASURING_UNIT_MEASURE_FACTOR_LENGTH)) {
                return MeasuringUnitError(configService.model.baseContext.applicationContext.getString(R.string.error_invalid_measuring_unit_factor))
            }
        } catch (ex: NumberFormatException) {
            Log.e(TAG, "error converting string to BigDecimal" + ex.cause)
            return MeasuringUnitError(configService.model.baseContext.applicationContext.getString(R.string.error_invalid_measuring_unit_factor_string))
        }

        return null
    }

    companion object {
        const val TAG = "MeasUnitsConfigSection"

        /**
         * This id is used as the section id and is also the prefix-free section name passed to
         * submitValues through configService.config.measuringUnit.
         */
        const val SECTION_ID = "measuringunits"

        /**
         * These field names form the part after the colon in each submitted key.
         */
        const val KEY_NAME = "name"
        const val KEY_SYMBOL = "symbol"
        const val KEY_ACTIVE = "active"
        const val KEY_BASED_ON = "basedon"
        const val KEY_FACTOR = "factor"
        const val KEY_DELETED = "deleted"

        const val MEASURING_UNIT_NAME_MAX_LENGTH = 40
        const val MEASURING_UNIT_SYMBOL_MAX_LENGTH = 10
        /**
         * Counts characters of the factor string, not significant digits.
         */
        const val MEASURING_UNIT_MEASURE_FACTOR_LENGTH = 8

    }

}
