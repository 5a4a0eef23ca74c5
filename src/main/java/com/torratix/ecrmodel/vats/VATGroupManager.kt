/*
 * Keeps VAT groups by id for the model, with one default group that is also registered under its
 * id. The default must be set before it is read, since reading an unset lateinit property throws.
 */
package com.torratix.ecrmodel.vats

import android.util.Log

import com.torratix.ecrmodel.Manager
import com.torratix.ecrmodel.Model

class VATGroupManager(model: Model) : Manager(model) {
    companion object {
        const val TAG = "VATGroupManager"
        const val TAX_FREE_VAT_GROUP_ID = "CROVAT0"
        const val ZERO_PERCENT_TAX_GROUP_ID = "CROVATZEROPERCENT"
    }
    private val vatGroups: MutableMap<String, VATGroup> = mutableMapOf()
    private lateinit var _defaultVatGroup: VATGroup

    fun getDefaultVatGroup(): VATGroup = _defaultVatGroup
    val defaultVatGroup: VATGroup
        /**
         * The JVM name keeps this getter from clashing with getDefaultVatGroup.
         */
        @JvmName("defaultVatGroupValue") get() = getDefaultVatGroup()
    fun registerVATGroup(id: String, vatGroup: VATGroup) {
        vatGroups[id] = vatGroup
    }
    fun setDefaultVatGroup(id: String, vatGroup: VATGroup) {
        _defaultVatGroup = vatGroup
        // An existing group under this id stays registered; only the default reference changes.
        if(!vatGroups.containsKey(id)) {
            registerVATGroup(id, vatGroup)
        }
    }

    fun getById(id: String): VATGroup? {
        return vatGroups[id].also {
            if (it == null) {
                Log.w(TAG, "No VATGroup with id '$id' is registered.")
            } else {
                Log.d(TAG, "Found VATGroup with id '$id': $it")
            }
        }
    }

    fun getAll(): List<VATGroup> {
        return vatGroups.values.toMutableList()
    }
}
