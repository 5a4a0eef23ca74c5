package com.torratix.ecr.screenCashRegister.viewModel

import android.util.Log
import java.util.ArrayList

/**
 * Default implementation in which each lookup returns its argument unchanged and the list is
 * always empty. Three of the four methods log a debug message. The class is open so subclasses can
 * override the lookups.
 */
open class TaxExemptSelectionImpl : TaxExemptSelection {

    override fun getSelectedCodeId(value: String): String {
        Log.d("tag", "getSelectedCodeId From core" )
        return value
    }

    override fun getCodeReasonById(id: String): String {
        Log.d("tag", "getCodeReasonById From core")
        return id
    }

    override fun getTaxExemptList(): ArrayList<String> {
        Log.d("tag", "getTaxExemptList From core")
        return arrayListOf()
    }

    override fun getFullTaxExemptionById(id: String): String {
        return id
    }
}
