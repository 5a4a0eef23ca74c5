/*
 * Manages the VAT entries of the configuration, reading them from the config service and writing
 * changes back through it. Reads go through findConfigurables and are filtered by the
 * general-config country and by the validFrom/validTo window, then sorted by rate, highest first.
 * Writes build a flat map of "id:key" entries and pass it to configService.submitValues. The
 * completion is posted back to the caller's looper, or to the main looper if the calling thread
 * has none. The shared updateVatInProgress flag is set before each submit and cleared after its
 * completion runs, and changeVatActiveState checks it.
 */
package com.torratix.ecrmodel.config.sections

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Range
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.user.ConfigSectionError
import com.torratix.ecrmodel.user.VatError
import java.util.Date

/**
 * # VatsConfigSection
 * Adds custom get and set functions on top of [ConfigSection].
 */
class VatsConfigSection(configService: ConfigService) : ConfigSection<VAT>(configService) {

    /**
     * Set by every write method just before submitValues and cleared on the caller's looper after
     * the completion runs. While it is true, changeVatActiveState ignores calls; the add and
     * update methods never check it.
     */
    internal var updateVatInProgress: Boolean = false

    /**
     * Used by ConfigSection to get a fresh VAT to fill from stored values.
     */
    override fun createConfigurable(): VAT = VAT()

    /**
     * Also used as the section id in every submitValues call, through
     * configService.config.vats.sectionId.
     */
    override val sectionId: String = SECTION_ID

    override val validKeys: List<String>
        get() = TODO("not implemented")

    /**
     * ### getVat
     * Returns a VAT if found or null if not.
     * @return VAT if found or null if not.
     */
    fun getVat(id: String): VAT? {
        // Only the first VAT the iterator yields is returned. If there is no match the result is
        // null rather than an exception.
        val iterator = findConfigurables(id).iterator()
        return if (iterator.hasNext()) iterator.next() else null
    }

    /**
     * ### getAllVats
     * Returns a list of all the currently valid VAT matching the current country defined in general config.
     * @return  List of all the currently valid VAT matching the current country defined in general config.
     */
    fun getAllVats(): List<VAT> {
        val arrayList = arrayListOf<VAT>()
        val currentDate = Date()
        // A single timestamp in epoch milliseconds is read once, so every VAT in the pass is
        // checked against the same moment.
        val now: Long = currentDate.time
        // Only VATs whose country equals this value exactly are kept; the comparison is
        // case-sensitive string equality.
        val country =  configService.config.general.country
        Log.d(TAG, "getAllVats()")
        findConfigurables().forEach { vat ->
            Log.d(TAG, "${vat}")
            // The nested lets skip any VAT whose country, validFrom or validTo is null, so such
            // entries never appear in any result.
            val vatCountry: String? = vat.country
            vatCountry?.let {
                val fromDate: Long? = vat.validFrom
                fromDate?.let {
                    val dateFrom: Long = it
                    val toDate: Long? = vat.validTo
                    toDate?.let {
                        // With now = 1000, validFrom must be in 0..1000. Because
                        // android.util.Range.contains is inclusive, validTo = 500 or 1000 drops
                        // the VAT, while validTo = -1 or 2000 keeps it.
                        val dateTo: Long = it
                        // A VAT whose validTo lies between 0 and now has already expired
                        if (vatCountry == country
                            && dateFrom >= 0
                            && dateFrom <= now
                            && !Range(0L, now).contains(dateTo)) {
                            arrayList.add(vat)
                        }
                    }
                }
            }
        }
        // Sorting by rate orders the list highest rate first. The size check only skips the sort
        // for zero or one element.
        if (arrayList.size > 1)
            arrayList.sortByDescending { it.rate }
        Log.d(TAG, "Result: $arrayList")
        return arrayList
    }

    /**
     * ### getActiveVats
     * Returns a list of all the valid VAT matching the current country defined in general config
     * and with the active flag set to true.
     * @return  List of all the valid VAT matching the current country defined in general config
     * and with the active flag set to true.
     */
    fun getActiveVats(): List<VAT> {
        val arrayList = arrayListOf<VAT>()
        getAllVats().forEach {
            // Comparing with true already excludes null, so a VAT whose active is null counts as
            // inactive.
            if (it.active != null && it.active == true)
                arrayList.add(it)
        }
        // getAllVats already returns the list sorted by rate, and filtering keeps that order, so
        // this second sort does not change the result.
        if (arrayList.size > 1)
            arrayList.sortByDescending { it.rate }
        return arrayList
    }

    /**
     * ### getActiveVats
     * Asynchronously returns a list of all the valid VAT matching the current country defined in general config
     * and with the active flag set to true.
     * @param completion  Function invoked when the active VATs flag are retrieved.
     */
    fun getActiveVats(completion: (List<VAT>) -> Unit) {
        val arrayList = arrayListOf<VAT>()
        // The looper is captured on the calling thread before anything is posted, so the
        // completion later runs on the caller's thread, or on the main thread when the caller has
        // no looper.
        var looper: Looper? = Looper.myLooper()
        looper = looper ?: Looper.getMainLooper()

        // The filtering runs on the model handler's thread, off the caller's thread.
        configService.model.handler.post {
            getAllVats().forEach {
                if (it.active != null && it.active == true)
                    arrayList.add(it)
            }

            Handler(looper!!).post {
                // toList hands the completion a read-only snapshot of the list built on the model
                // thread.
                completion(arrayList.toList())
            }
        }

    }

    /**
     * ### changeVatActiveState
     * Changes the state of a VAT to the state specified by [active]
     * @param id  VAT id which state must be changed
     * @param active  New active state
     * @param completion  Function invoked when the state of the VAT is changed.
     */
    fun changeVatActiveState(id: String, active: Boolean, completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        // The active list is computed before the in-progress check, so it reflects the stored
        // state at the moment of the call.
        val activeVats = getActiveVats()

        // While another write is pending, the call is dropped and completion is never invoked, so
        // callers get no result for that request.
        if (updateVatInProgress)
            return

        // Validation runs before the permission check. A user without permission who tries to
        // deactivate the last active VAT gets the VatError, not the permission error.
        validateVats(activeVats, active)?.let {
            completion(null, it)
            return
        }

        // Only the permission named WRITE_VATS allows the change; otherwise completion gets a
        // ConfigSectionError and nothing is submitted.
        if (configService.model.userService.currentUserHasPermission("WRITE_VATS")) {
            var looper: Looper? = Looper.myLooper()
            looper = looper ?: Looper.getMainLooper()

            updateVatInProgress = true

            val config = mutableMapOf<String, Any>()
            // Only the active key is written. For id "a1" the map holds the single entry
            // "a1:active" -> false.
            config["$id:$KEY_ACTIVE"] = active
            configService.submitValues(configService.config.vats.sectionId, config) {
                Handler(looper!!).post {
                    if (it != null) {
                        completion(null, it)
                        Log.e(TAG, "error is: $it")
                    } else {
                        completion(id, null)
                    }
                    // The flag is cleared only after the completion returns, and on the caller's
                    // looper. A completion that calls changeVatActiveState again is therefore
                    // still blocked.
                    updateVatInProgress = false
                }
            }
        } else {
            // The permission error is returned synchronously on the calling thread, unlike the
            // success and submit-error paths, which post to the looper.
            completion(null, ConfigSectionError(configService.model.baseContext.applicationContext.getString(R.string.error_user_doesnt_have_permission)))
        }
    }

    /**
     * ### validateVats
     * Validates if after change in the state new VAT, there will be at least one active VAT.
     * @param activeVats  current active VATs
     * @param active  New state of the VAT
     * @return [VatError] if after change in the state new VAT, there will be no active VATs or null
     * if there will be at least one active VAT.
     */
    private fun validateVats(activeVats: List<VAT>, active: Boolean): ECRError? {
        // With exactly one active VAT, any request to set a VAT inactive is refused. The check
        // does not look at which VAT the request targets, so with zero active VATs or with active
        // = true it passes.
        if (activeVats.size == 1 && !active) {
            return VatError(configService.model.baseContext.applicationContext.getString(R.string.last_vat_error))
        }
        return null
    }

    /**
     * ### addVat
     * Adds a new VAT
     * @param active  Active flag for the new VAT
     * @param label  Label of the new VAT
     * @param type  Type of the new VAT
     * @param rate  Rate of the new VAT
     * @param validFrom  ValidFrom date of the new VAT
     * @param validTo  ValidTo date of the new VAT
     * @param country  Country of the new VAT
     * @param vatGroup  Vat group of the new VAT
     * @param priority  Priority of the new VAT
     * @param orderId  Order id of the new VAT. Not used.
     * @param serbiaLabel  Special label for Serbia. Not used.
     * @param taxCategoryType  Special configuration for Croatia. Not used.
     * @param completion  Function invoked when new VAT is added.
     */
    fun addVat(active: Boolean,
               label: String,
               type: VAT.VatType,
               rate: String,
               validFrom: Long,
               validTo: Long,
               country: String,
               vatGroup: String,
               priority: String,
               orderId: Int?,
               serbiaLabel: String?,
               taxCategoryType: String?,
               completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }) {
        var looper: Looper? = Looper.myLooper()
        looper = looper ?: Looper.getMainLooper()

        // No in-progress check is done here; the flag is only raised, so a pending change blocks
        // later changeVatActiveState calls.
        updateVatInProgress = true

        // A new EntityId is generated for each call. Its hex string prefixes every key, so all
        // fields belong to one new VAT, and the same id is passed to the completion on success.
        val vatId = EntityId()

        val config = mutableMapOf<String, Any>()
        config["${vatId.toHexString()}:$KEY_ACTIVE"] = active
        config["${vatId.toHexString()}:$KEY_LABEL"] = label
        // The VatType value is stored as the enum object itself, not as its name.
        config["${vatId.toHexString()}:$KEY_TYPE"] = type
        config["${vatId.toHexString()}:$KEY_RATE"] = rate
        config["${vatId.toHexString()}:$KEY_VALID_FROM"] = validFrom
        config["${vatId.toHexString()}:$KEY_VALID_TO"] = validTo
        config["${vatId.toHexString()}:$KEY_COUNTRY"] = country
        config["${vatId.toHexString()}:$KEY_VAT_GROUP"] = vatGroup
        config["${vatId.toHexString()}:$KEY_PRIORITY"] = priority

        // All fields go in one submitValues call, so the completion fires once for the whole VAT.
        configService.submitValues(configService.config.vats.sectionId, config) {
            Handler(looper!!).post {
                if (it != null) {
                    completion(null, it)
                    Log.e(TAG, "error is: $it")
                } else {
                    completion(vatId, null)
                }
                // The flag is cleared on both the success and the error path, after the completion
                // has run.
                updateVatInProgress = false
            }
        }
    }

    /**
     * ### addVatCro
     * Adds new VAT in Croatia
     * @param active  Active flag for the new VAT
     * @param label  Label of the new VAT
     * @param type  Type of the new VAT
     * @param rate  Rate of the new VAT
     * @param validFrom  ValidFrom date of the new VAT
     * @param validTo  ValidTo date of the new VAT
     * @param country  Country of the new VAT
     * @param vatGroup  Vat group of the new VAT
     * @param priority  Priority of the new VAT
     * @param taxCategoryType  Special configuration for Croatia, stored only if not null.
     * @param completion  Function invoked when new VAT is added.
     */
    fun addVatCro(active: Boolean,
                  label: String,
                  type: VAT.VatType,
                  rate: String,
                  validFrom: Long,
                  validTo: Long,
                  country: String,
                  vatGroup: String,
                  priority: String,
                  taxCategoryType: String?,
                  completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }) {
        var looper: Looper? = Looper.myLooper()
        looper = looper ?: Looper.getMainLooper()

        // The flag is raised without any check, as in addVat.
        updateVatInProgress = true

        val vatId = EntityId()

        val config = mutableMapOf<String, Any>()
        config["${vatId.toHexString()}:$KEY_ACTIVE"] = active
        config["${vatId.toHexString()}:$KEY_LABEL"] = label
        config["${vatId.toHexString()}:$KEY_TYPE"] = type
        config["${vatId.toHexString()}:$KEY_RATE"] = rate
        config["${vatId.toHexString()}:$KEY_VALID_FROM"] = validFrom
        config["${vatId.toHexString()}:$KEY_VALID_TO"] = validTo
        config["${vatId.toHexString()}:$KEY_COUNTRY"] = country
        config["${vatId.toHexString()}:$KEY_VAT_GROUP"] = vatGroup
        config["${vatId.toHexString()}:$KEY_PRIORITY"] = priority

        // The taxCategoryType key is a literal rather than a companion constant. When the argument
        // is null, no entry is written, so any stored value stays as it is.
        taxCategoryType?.let { config["${vatId.toHexString()}:taxCategoryType"] = taxCategoryType }

        configService.submitValues(configService.config.vats.sectionId, config) {
            Handler(looper!!).post {
                if (it != null) {
                    completion(null, it)
                    Log.e(TAG, "error is: $it")
                } else {
                    completion(vatId, null)
                }
                updateVatInProgress = false
            }
        }
    }

    /**
     * ### updateVatCro
     * Updates an existing VAT in Croatia
     * @param id  Id of the VAt to be updated
     * @param active  Active flag for the VAT
     * @param label  Label of the VAT
     * @param type  Type of the VAT
     * @param rate  Rate of the VAT
     * @param validFrom  ValidFrom date of the VAT
     * @param validTo  ValidTo date of the VAT
     * @param country  Country of the VAT
     * @param vatGroup  Vat group of the VAT
     * @param priority  Priority of the VAT
     * @param taxCategoryType  Special configuration for Croatia, stored only if not null.
     * @param completion  Function invoked when the VAT is edited
     */
    fun updateVatCro(id: String,
                     active: Boolean,
                     label: String,
                     type: VAT.VatType,
                     rate: String,
                     validFrom: Long,
                     validTo: Long,
                     country: String,
                     vatGroup: String,
                     priority: String,
                     taxCategoryType: String?,
                     completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        var looper: Looper? = Looper.myLooper()
        looper = looper ?: Looper.getMainLooper()

        // The caller supplies the id. Submitting keys for an id that does not exist would
        // presumably create the fields under that id; this method never checks for an existing
        // VAT.
        updateVatInProgress = true

        val config = mutableMapOf<String, Any>()
        config["$id:$KEY_ACTIVE"] = active
        config["$id:$KEY_LABEL"] = label
        config["$id:$KEY_TYPE"] = type
        config["$id:$KEY_RATE"] = rate
        config["$id:$KEY_VALID_FROM"] = validFrom
        config["$id:$KEY_VALID_TO"] = validTo
        config["$id:$KEY_COUNTRY"] = country
        config["$id:$KEY_VAT_GROUP"] = vatGroup
        config["$id:$KEY_PRIORITY"] = priority

        // Unlike updateVat, this variant also writes taxCategoryType when it is given.
        taxCategoryType?.let { config["$id:taxCategoryType"] = taxCategoryType }

        configService.submitValues(configService.config.vats.sectionId, config) {
            Handler(looper!!).post {
                if (it != null) {
                    completion(null, it)
                    Log.e(TAG, "error is: $it")
                } else {
                    completion(id, null)
                }
                updateVatInProgress = false
            }
        }
    }

    /**
     * ### updateVat
     * Updates an existing VAT
     * @param id  Id of the VAt to be updated
     * @param active  Active flag for the VAT
     * @param label  Label of the VAT
     * @param type  Type of the VAT
     * @param rate  Rate of the VAT
     * @param validFrom  ValidFrom date of the VAT
     * @param validTo  ValidTo date of the VAT
     * @param country  Country of the VAT
     * @param vatGroup  Vat group of the VAT
     * @param priority  Priority of the VAT
     * @param orderId  Order id of the VAT. Not used.
     * @param serbiaLabel  Special label for Serbia. Not used.
     * @param taxCategoryType  Special configuration for Croatia. Not used.
     * @param completion  Function invoked when the VAT is edited
     */
    fun updateVat(id: String,
                     active: Boolean,
                     label: String,
                     type: VAT.VatType,
                     rate: String,
                     validFrom: Long,
                     validTo: Long,
                     country: String,
                     vatGroup: String,
                     priority: String,
                     orderId: Int?,
                     serbiaLabel: String?,
                     taxCategoryType: String?,
                     completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        var looper: Looper? = Looper.myLooper()
        looper = looper ?: Looper.getMainLooper()

        // updateVat writes the same nine keys as updateVatCro but never writes taxCategoryType,
        // orderId or serbiaLabel.
        updateVatInProgress = true

        val config = mutableMapOf<String, Any>()
        config["$id:$KEY_ACTIVE"] = active
        config["$id:$KEY_LABEL"] = label
        config["$id:$KEY_TYPE"] = type
        config["$id:$KEY_RATE"] = rate
        config["$id:$KEY_VALID_FROM"] = validFrom
        config["$id:$KEY_VALID_TO"] = validTo
        config["$id:$KEY_COUNTRY"] = country
        config["$id:$KEY_VAT_GROUP"] = vatGroup
        config["$id:$KEY_PRIORITY"] = priority

        // On success the completion gets back the same id string that was passed in.
        configService.submitValues(configService.config.vats.sectionId, config) {
            Handler(looper!!).post {
                if (it != null) {
                    completion(null, it)
                    Log.e(TAG, "error is: $it")
                } else {
                    completion(id, null)
                }
                updateVatInProgress = false
            }
        }
    }

    /**
     * Each KEY_ constant is the field part of a stored key. It is joined to the VAT id with a
     * colon, as in "id:rate".
     */
    companion object {
        const val SECTION_ID = "vats"
        const val KEY_LABEL = "label"
        const val KEY_TYPE = "type"
        const val KEY_RATE = "rate"
        const val KEY_VALID_FROM = "validFrom"
        const val KEY_VALID_TO = "validTo"
        const val KEY_COUNTRY = "country"
        const val KEY_VAT_GROUP = "vatGroup"
        const val KEY_PRIORITY = "priority"
        const val KEY_ACTIVE = "active"
        const val TAG: String = "VatsConfigSection"
    }

}
