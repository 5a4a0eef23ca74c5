/*
 * Names the reasons goods are written off, each tied to a string resource for its label, which
 * toString reads through the companion's Resources after setResources and getLocalisedString reads
 * through a given Resources.
 */
package com.torratix.ecrmodel.entity.warehousedocument

import android.content.res.Resources

import com.torratix.ecrmodel.R

enum class TypeOfWriteOfGoods(private val resourceId: Int) {
    VOID_RISK(R.string.write_off_type_void),
    SPOIL_RISK(R.string.write_off_type_spoil),
    BREAK_RISK(R.string.write_off_type_break),
    THEFT(R.string.write_off_type_theft),
    EXPIRATION(R.string.write_off_type_expiration),
    NATURAL_WASTAGE(R.string.write_off_type_natural_wastage);

    /**
     * Before setResources this gives the constant name, e.g. THEFT.
     */
    override fun toString(): String = resources?.getString(resourceId) ?: super.toString()
    fun getLocalisedString(localeResources: Resources): String =
        localeResources.getString(resourceId)

    companion object {
        private var resources: Resources? = null

        fun setResources(_resources: Resources) {
            resources = _resources
        }
    }
}
