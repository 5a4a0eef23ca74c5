/*
 * Describes a currency by its code, symbol, string-resource label and cash precision. The label is
 * resolved through Android Resources and is empty when no Resources are passed, and toString shows
 * the symbol.
 */
package com.torratix.ecrmodel.currency

import android.content.res.Resources

import androidx.annotation.StringRes

import com.torratix.ecrmodel.entity.Entity

import java.io.Serializable

open class Currency(val code: String, val symbol: String, @StringRes private val labelResId: Int, val cashPrecison: Int): Entity(), Serializable {

    fun getLabel(res: Resources?): String = res?.getString(labelResId) ?: ""

    override fun toString(): String {
        return this.symbol
    }

    companion object {
        const val TAG = "CURRENCY"
    }
}
