/*
 * Presenter contract for the company and establishment settings screen, covering saving, reloading
 * and the VAT options.
 */
package com.torratix.ecr.screenSettings.companyEstablishment

import com.torratix.ecr.BasePresenter

interface CompanyEstablishmentPresenter : BasePresenter<CompanyEstablishmentView?> {
    fun isVatPayer(): Boolean
    fun setCompanyValuesToConfig()
    fun setEstablishmentValuesToConfig()
    fun reload()
    fun shouldShowPrintVatOption(): Boolean
}
