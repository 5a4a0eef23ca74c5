/*
 * Contract for looking up tax exemption codes, reasons and full descriptions, and listing
 * exemptions.
 */
package com.torratix.ecr.screenCashRegister.viewModel

import java.util.ArrayList

interface TaxExemptSelection {
    fun getSelectedCodeId(value: String): String

    fun getCodeReasonById(id: String): String

    fun getFullTaxExemptionById(id: String): String

    fun getTaxExemptList(): ArrayList<String>
}
