package com.torratix.ecrmodel.entity.actions

import android.content.res.Resources
import com.torratix.ecrmodel.R

/**
 * Each action kind is tied to a string resource for its label. toString gives the localised label
 * once setResources has been called, and the constant name before that.
 */
enum class ActionType(private val resourceId: Int) {
    PERCENTAGE_ACTION(R.string.lbl_action_type_percentage),
    FIXED_AMOUNT_ACTION(R.string.lbl_action_type_amount),
    FREE_PRODUCT_ACTION(R.string.lbl_action_type_free);

    override fun toString(): String {
        return resources?.getString(resourceId) ?: super.toString()
    }

    fun getLocalisedString(localeResources: Resources): String = localeResources.getString(resourceId)

    companion object {
        // Shared by all constants.
        private var resources: Resources? = null
        fun setResources(_resources: Resources) {
            resources = _resources
        }
    }
}
