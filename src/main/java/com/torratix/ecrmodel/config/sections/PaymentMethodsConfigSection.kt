/*
 * Manages the payment-method entries of one configuration section. Entries are read through
 * findConfigurables and filtered by their active, deleted and isDefault flags and by the payment
 * types that ecrModel.paymentTypeManager knows. Every write builds a map of "<id>:<key>" entries
 * and sends it in one configService.submitValues call, so clearing older default flags and setting
 * the new one go out together. Name checks run first and report errors to the completion at once.
 * addPaymentMethod, updatePaymentMethod, updateDefaultPaymentMethod and deletePaymentMethod then
 * post the submit result through a Handler.
 */
package com.torratix.ecrmodel.config.sections

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.user.PaymentMethodError

/**
 * ecrModel supplies the registered payment types; configService is passed to the ConfigSection
 * base and is used for submits and for looking up error strings.
 */
class PaymentMethodsConfigSection(
    configService: ConfigService,
    val ecrModel: Model
) : ConfigSection<PaymentMethod>(configService) {

    override val sectionId get() = SECTION_ID

    override val validKeys: List<String> get() = TODO("not implemented")

    override fun createConfigurable(): PaymentMethod = PaymentMethod()

    fun getPaymentMethod(id: String): PaymentMethod? = findConfigurables(id).firstOrNull()

    /**
     * JvmName gives the getter a distinct JVM name, since its default name getActivePaymentMethods
     * would clash with the function of the same name below.
     */
    val activePaymentMethods: List<PaymentMethod>
        @JvmName("activePaymentMethodsValue") get() = getActivePaymentMethods()

    /**
     * Keeps a method only if its type equals the id of some registered payment type. A null active
     * counts as active and a null deleted counts as not deleted, so only explicit false or true
     * values exclude an entry.
     */
    fun getActivePaymentMethods(): List<PaymentMethod> {
        return ecrModel.paymentTypeManager.getAll().let { paymentTypes ->
            findConfigurables().filter { paymentMethod ->
                paymentTypes.any { paymentMethod.type == it.id } && paymentMethod.active != false && paymentMethod.deleted != true
            }
        }
    }

    /**
     * Applies the same registered-type filter as getActivePaymentMethods but keeps inactive and
     * deleted entries.
     */
    fun getAllRegisteredPaymentMethods(): List<PaymentMethod> = ecrModel.paymentTypeManager.getAll().let { paymentTypes -> findConfigurables().filter { paymentMethod -> paymentTypes.any { paymentMethod.type == it.id } } }

    fun getPaymentMethods(): List<PaymentMethod> {
        return findConfigurables().filter { paymentMethodDoc -> paymentMethodDoc.deleted != true }
    }

    /**
     * Includes deleted entries, so updateOrInsertPaymentMethod can find and revive them.
     */
    private fun getAllPaymentMethods(): List<PaymentMethod> = findConfigurables().toList()

    /**
     * isDefault must be explicitly true, unlike the lenient active and deleted checks.
     */
    fun getDefaultPaymentMethods() = findConfigurables().filter { paymentMethodDoc -> paymentMethodDoc.active != false && paymentMethodDoc.deleted != true && paymentMethodDoc.isDefault == true }

    /**
     * If several entries qualify, the last one in findConfigurables order wins; returns null when
     * none do.
     */
    fun getDefaultPaymentMethod() = findConfigurables().findLast { paymentMethodDoc -> paymentMethodDoc.active != false && paymentMethodDoc.deleted != true && paymentMethodDoc.isDefault == true }

    fun addPaymentMethod(name: String, type: String, defaultFlag: Boolean, completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }) {
        // A validation error reaches the completion synchronously on the calling thread, and
        // nothing is submitted.
        validatePaymentMethodName(name)?.let { paymentMethodError -> completion(null, paymentMethodError); return@addPaymentMethod }
        val paymentMethodId = EntityId()
        // The handler is captured now, so the completion later runs on this thread's looper, or on
        // the main looper when the caller has none.
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        val paymentMethodKeys = mutableMapOf<String, Any>()
        // Example: if A and B are defaults and a new default C is added, one submission writes
        // A:isDefault=false, B:isDefault=false and C:isDefault=true. Defaults with a null id are
        // skipped.
        if (defaultFlag) getDefaultPaymentMethods().forEach { it.id?.let { methodId -> paymentMethodKeys["$methodId:$KEY_DEFAULT"] = false } }
        paymentMethodKeys["${paymentMethodId.toHexString()}:$KEY_NAME"] = name
        paymentMethodKeys["${paymentMethodId.toHexString()}:$KEY_ACTIVE"] = true
        paymentMethodKeys["${paymentMethodId.toHexString()}:$KEY_TYPE"] = type
        paymentMethodKeys["${paymentMethodId.toHexString()}:$KEY_DEFAULT"] = defaultFlag
        configService.submitValues(configService.config.paymentMethods.sectionId, paymentMethodKeys) {
            handler.post {
                if (it != null) completion(null, it)
                else completion(paymentMethodId, null)
            }
        }
    }

    fun updateOrInsertPaymentMethod(id: String, name: String, type: String, isDefault: Boolean, completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        // Matches on exact name and type across all entries, deleted ones included. A match reuses
        // its stored id, and the id argument is then ignored.
        val existingPaymentMethodId = configService.config.paymentMethods.getAllPaymentMethods().let { existingPaymentMethodDocs ->
            existingPaymentMethodDocs.find { pm -> pm.name == name && pm.type == type }
        }
        val paymentMethodKeys = mutableMapOf<String, Any>()
        if (null == existingPaymentMethodId) {
            paymentMethodKeys["$id:$KEY_NAME"] = name
            paymentMethodKeys["$id:$KEY_TYPE"] = type
            paymentMethodKeys["$id:$KEY_ACTIVE"] = true
            paymentMethodKeys["$id:$KEY_DEFAULT"] = isDefault
            if (isDefault) configService.config.paymentMethods.getPaymentMethods().forEach { paymentMethodKeys["${it.id}:$KEY_DEFAULT"] = false }
            // Here, and at the other submit in this method, the completion is called directly from
            // the submitValues callback with no handler post.
            configService.submitValues(configService.config.paymentMethods.sectionId, paymentMethodKeys) { completion(if (it != null) null else id, it) }
        } else {
            // Reviving a deleted entry also forces it active again.
            if (existingPaymentMethodId.deleted == true) {
                paymentMethodKeys["${existingPaymentMethodId.id}:$KEY_DELETED"] = false
                paymentMethodKeys["${existingPaymentMethodId.id}:$KEY_ACTIVE"] = true
            }
            if (existingPaymentMethodId.name != name) {
                paymentMethodKeys["${existingPaymentMethodId.id}:$KEY_NAME"] = name
            }
            paymentMethodKeys["${existingPaymentMethodId.id}:$KEY_DEFAULT"] = isDefault
            // clear the default flag on every other payment method
            if (isDefault) configService.config.paymentMethods.getPaymentMethods().forEach { if (it.id != existingPaymentMethodId.id) paymentMethodKeys["${it.id}:$KEY_DEFAULT"] = false }
            configService.submitValues(configService.config.paymentMethods.sectionId, paymentMethodKeys) { completion(if (it != null) null else existingPaymentMethodId.id, it) }
        }
    }

    fun updatePaymentMethod(id: String, name: String, defaultFlag: Boolean, completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        // The name is validated only when it differs from the stored one, so keeping a name does
        // not fail the duplicate check against itself. An unknown id gives null, which differs
        // from any name, so validation runs.
        if (configService.config.paymentMethods.getPaymentMethod(id)?.name != name) validatePaymentMethodName(name)?.let { paymentMethodError -> completion(null, paymentMethodError); return@updatePaymentMethod }
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        val paymentMethodKeysToUpdate = mutableMapOf<String, Any>()
        if (defaultFlag) getDefaultPaymentMethods().forEach { paymentMethodKeysToUpdate["${it.id}:$KEY_DEFAULT"] = false }
        paymentMethodKeysToUpdate["$id:$KEY_NAME"] = name
        // Written after the clearing loop, so if this id was already a default, its false entry is
        // overwritten with the new flag.
        paymentMethodKeysToUpdate["$id:$KEY_DEFAULT"] = defaultFlag
        configService.submitValues(configService.config.paymentMethods.sectionId, paymentMethodKeysToUpdate) {
            handler.post {
                when {
                    it != null -> { completion(null, it); Log.e(TAG, "error is: $it") }
                    else -> completion(id, null)
                }
            }
        }
    }

    fun updateDefaultPaymentMethod(id: String, name: String, defaultFlag: Boolean, completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        // Only the length is checked here, so this path accepts a name that duplicates another
        // method's name.
        validateDefaultPaymentMethodName(name)?.let { paymentMethodError -> completion(null, paymentMethodError); return@updateDefaultPaymentMethod }
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        val paymentMethodKeysToUpdate = mutableMapOf<String, Any>()
        if (defaultFlag) getDefaultPaymentMethods().forEach { paymentMethodKeysToUpdate["${it.id}:$KEY_DEFAULT"] = false }
        paymentMethodKeysToUpdate["$id:$KEY_NAME"] = name
        paymentMethodKeysToUpdate["$id:$KEY_DEFAULT"] = defaultFlag
        configService.submitValues(configService.config.paymentMethods.sectionId, paymentMethodKeysToUpdate) {
            handler.post {
                when {
                    it != null -> { completion(null, it); Log.e(TAG, "error is: $it") }
                    else -> completion(id, null)
                }
            }
        }
    }

    fun deletePaymentMethod(id: String, completion: (String?, ECRError?) -> Unit = { _, _ -> }) {
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        // A soft delete: only the deleted flag is set. The entry stays stored but drops out of the
        // lists that skip deleted entries.
        val deletePaymentMethodKey = mutableMapOf<String, Any>("$id:$KEY_DELETED" to true)
        configService.submitValues(configService.config.paymentMethods.sectionId, deletePaymentMethodKey) {
            handler.post {
                when {
                    it != null -> { completion(null, it); Log.e(TAG, "error is: $it") }
                    else -> completion(id, null)
                }
            }
        }
    }

    private fun validatePaymentMethodName(paymentMethodName: String): ECRError? {
        return when {
            // The limit is inclusive: a 40-character name passes and a 41-character name fails.
            // Length is checked before duplicates.
            paymentMethodName.length > PAYMENT_METHOD_NAME_MAX_LENGTH -> {
                val errorMsg= configService.model.baseContext.applicationContext.getString(R.string.error_invalid_payment_method_name_len, PAYMENT_METHOD_NAME_MAX_LENGTH)
                PaymentMethodError(errorMsg)
            }
            // The duplicate check ignores case and compares only against entries that are not
            // deleted, so a deleted method's name can be reused.
            getPaymentMethods().any { paymentMethodDoc -> paymentMethodDoc.name.equals(paymentMethodName, true) } -> {
                val errorMsg= configService.model.baseContext.applicationContext.getString(R.string.error_invalid_payment_method_name_duplicate)
                PaymentMethodError(errorMsg)
            }
            else -> null
        }
    }

    private fun validateDefaultPaymentMethodName(paymentMethodName: String): ECRError? {
        return when {
            paymentMethodName.length > PAYMENT_METHOD_NAME_MAX_LENGTH -> {
                val errorMsg= configService.model.baseContext.applicationContext.getString(R.string.error_invalid_payment_method_name_len, PAYMENT_METHOD_NAME_MAX_LENGTH)
                PaymentMethodError(errorMsg)
            }
            else -> null
        }
    }

    /**
     * The key constants form the suffix of each "<id>:<key>" entry name in submitted maps, and
     * SECTION_ID is the section identifier this class reports.
     */
    companion object {
        const val SECTION_ID = "paymentmethods"
        const val KEY_ACTIVE = "active"
        const val KEY_NAME = "name"
        const val KEY_TYPE = "type"
        const val KEY_DELETED = "deleted"
        const val KEY_DEFAULT = "isDefault"
        const val PAYMENT_METHOD_NAME_MAX_LENGTH = 40
        const val TAG = "PaymentMethodsConfSec"
    }
}
